/*
 * Exercises the firmware update path against a simulated Recorder at version 13. The path covers
 * checking for a newer version, downloading with an MD5 check, installing over BLE including
 * cancel, refusal and silence, the lower-level FOTA push over BLE and Wi-Fi, and mapping a serial
 * prefix to its type. Construction registers an app, authenticates the SDK and publishes V0014 for
 * the 881 line, so every test starts with an update available. FirmwareLog records each callback
 * and marks any that arrive off the main thread. Its await drives the Robolectric main looper, so
 * callbacks posted there run while the test waits.
 */
package sdk.firmware

import android.os.Looper
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.OtaPushHelper
import com.albeto.sdk.proto.ProtocolConstants
import com.albeto.sdk.proto.WifiSocketOperation
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.AlbetoDeviceAgent
import sdk.DeviceHarness
import sdk.initSdkAuth
import sdk.waitFor
import standin.Recorder

@RunWith(RobolectricTestRunner::class)
class FirmwareJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = DeviceHarness(app)
    /**
     * This is 8 KiB of a repeating pattern, so a byte-for-byte compare after download catches any
     * change.
     */
    private val firmware = ByteArray(8 * 1024) { (it * 31).toByte() }
    /**
     * Version 13 against the published V0014 gives the check an update to find.
     */
    private val recorder = Recorder(SN, version = 13)
    private val log = FirmwareLog()

    init {
        sdk.platform.registerApp("app-key", "app-secret")
        // runBlocking holds construction until authentication finishes, before anything uses the
        // platform.
        runBlocking { initSdkAuth("app-key", "app-secret") }
        // Tests publish again later to replace this release, for example with V0013 or a larger
        // image.
        sdk.platform.publishFirmware("notepro", "881", "V", "V0014", "V0014", "fixes", firmware)
    }

    @After
    fun stop() = sdk.close()

    /** The SDK's callback on the main thread: each result, in order; fails when called elsewhere. */
    class FirmwareLog : FirmwareUpdateCallback {
        // The list is synchronized because callbacks may come from other threads, and await also
        // locks it while scanning.
        val events: MutableList<Pair<String, Any>> = Collections.synchronizedList(mutableListOf())
        private fun add(name: String, value: Any) {
            // An event from another thread gets a suffixed name, so an await for the plain name
            // never matches it and the install test can search for the suffix.
            events += (if (Looper.myLooper() == Looper.getMainLooper()) name else "$name off the main thread") to value
        }

        override fun onUpdateCheckResult(result: Result<FirmwareUpdateInfo>) = add("check", result)
        override fun onDownloadProgress(progress: UpdateProgress) = add("downloadProgress", progress.progress)
        override fun onDownloadComplete(result: FirmwareDownloadResult) = add("download", result)
        override fun onInstallProgress(progress: UpdateProgress) = add("installProgress", progress.progress)
        override fun onInstallComplete(result: FirmwareInstallResult) = add("install", result)

        /** Runs the main looper, its clock keeping pace, until an event named name arrives. */
        @Suppress("UNCHECKED_CAST")
        fun <T> await(name: String, seconds: Long = 20, match: (T) -> Boolean = { true }): T {
            // The deadline is in wall-clock time. Each turn idles the main looper 100 ms of its
            // own clock, so delayed posts there fall due as real time passes.
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < deadline) {
                // The lock is held while scanning because iterating a synchronizedList is not
                // atomic; a callback adding from another thread could otherwise change it
                // mid-scan.
                synchronized(events) { events.firstOrNull { it.first == name && match(it.second as T) } }?.let { return it.second as T }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
            throw AssertionError("no $name in $events")
        }
    }

    private fun checked(): FirmwareUpdateInfo {
        AlbetoDeviceAgent.checkFirmwareUpdate(log)
        // getOrThrow fails the test with the check's own exception when the Result is a failure.
        return log.await<Result<FirmwareUpdateInfo>>("check").getOrThrow()
    }

    private fun downloaded(info: FirmwareUpdateInfo): File {
        AlbetoDeviceAgent.downloadFirmware(info, log)
        // The !! fails the test when the result carries no file.
        return log.await<FirmwareDownloadResult>("download").file!!
    }

    /** The SDK's throttle: BLE writes outside the command queue wait 2 s after a command. */
    private fun quietLink() {
        val link = AgentManager.getInstance()!!.currentAgent.operation
        // nextSendTime is the earliest time the link allows its next write; this polls every 50 ms
        // until that time passes.
        while (System.currentTimeMillis() < link.nextSendTime) Thread.sleep(50)
    }

    @Test
    fun checkFindsANewerVersionOrNone() {
        assertTrue(sdk.connect(recorder))
        assertTrue(checked().hasUpdate)
        log.events.clear()
        // Republishing at the device's own version 13 leaves nothing newer to install.
        sdk.platform.publishFirmware("notepro", "881", "V", "V0013", "V0013", "current", firmware)
        assertFalse(checked().hasUpdate)
    }

    @Test
    fun downloadKeepsAFileWhoseMd5MatchesOnly() {
        assertTrue(sdk.connect(recorder))
        val info = checked()
        assertArrayEquals(firmware, downloaded(info).readBytes())
        log.events.clear()
        // This is a copy of the info with a different expected MD5, so the same bytes must now
        // fail the integrity check.
        val forged = info.copy(versionResponse = info.versionResponse.copy(fileMd5 = "0".repeat(32)))
        AlbetoDeviceAgent.downloadFirmware(forged, log)
        val result = log.await<FirmwareDownloadResult>("download")
        assertFalse(result.success || result.md5Valid)
        assertEquals("File integrity check failed", result.error)
    }

    @Test
    fun installPushesTheFileAndTheDeviceComesBackWithTheNewVersion() {
        assertTrue(sdk.connect(recorder))
        val info = checked()
        val file = downloaded(info)
        quietLink()
        AlbetoDeviceAgent.installFirmware(file, info, log)
        assertTrue(log.await<FirmwareInstallResult>("install", 30).success)
        assertEquals(14, recorder.version)
        // The device drops the link after the install, which shows up as a connectState event with
        // 0.
        assertNotNull(sdk.events.await("connectState") { it[0] == 0 })

        // Reconnecting reads the version the device now reports.
        assertTrue(sdk.connect(recorder))
        assertEquals("V0014", AlbetoDeviceAgent.getConnectedDeviceVersion())
        // No callback in this flow may have arrived off the main thread.
        assertFalse(log.events.any { it.first.endsWith("off the main thread") })
    }

    @Test
    fun installIsCancelledWhileTheFileGoesOut() {
        // A 64 KiB image keeps the push running long enough to cancel it between 5 and 90 percent.
        sdk.platform.publishFirmware("notepro", "881", "V", "V0014", "V0014", "big", ByteArray(64 * 1024) { it.toByte() })
        assertTrue(sdk.connect(recorder))
        val info = checked()
        val file = downloaded(info)
        quietLink()
        AlbetoDeviceAgent.installFirmware(file, info, log)
        // installProgress values are recorded as Int, so the match reads them as a percentage.
        log.await<Int>("installProgress") { it in 5..90 }
        AlbetoDeviceAgent.cancelFirmwareUpdate()
        assertFalse(log.await<FirmwareInstallResult>("install").success)
        assertEquals(13, recorder.version)
    }

    @Test
    fun aRefusalOrASilentDeviceFailsTheInstall() {
        // The first install runs with firmwareStatus 9, which this test treats as the refusal
        // case.
        recorder.firmwareStatus = 9
        assertTrue(sdk.connect(recorder))
        val info = checked()
        val file = downloaded(info)
        quietLink()
        AlbetoDeviceAgent.installFirmware(file, info, log)
        assertFalse(log.await<FirmwareInstallResult>("install").success)

        log.events.clear()
        recorder.firmwareStatus = 0
        // With status 0 but no upgradeResult, the device never reports an outcome, so the install
        // has to fail on its own within 30 s.
        recorder.upgradeResult = null
        quietLink()
        AlbetoDeviceAgent.installFirmware(file, info, log)
        assertFalse(log.await<FirmwareInstallResult>("install", 30).success)
        assertEquals(13, recorder.version)
    }

    @Test
    fun fotaPushCompletesAndAnotherIsInterrupted() {
        assertTrue(sdk.connect(recorder))
        val file = File(app.cacheDir, "fota.bin").apply { writeBytes(ByteArray(32 * 1024) { (it % 251).toByte() }) }
        val results = LinkedBlockingQueue<Any>()
        val callback = object : Callbacks.OtaCallback {
            override fun otaPushProgress(progress: Double) {}
            override fun otaPushSpeed(speed: Double, progress: Double) {}
            override fun otaPushFinish() {
                results += "finished"
            }
            override fun otaPushError(pushError: ProtocolConstants.OtaPushError) {
                results += pushError
            }
        }
        // The device asks for the whole image again before its check: it is read from the start.
        recorder.askAgainOnce = true
        OtaPushHelper.getInstance().startOtaPush(file.path, "V0013", "V0014", 1, callback)
        assertTrue(AlbetoDeviceAgent.isFotaPushing())
        assertEquals("finished", results.poll(30, TimeUnit.SECONDS))
        // The flag is cleared once the device has asked again, which shows the image was read
        // again from the start.
        assertFalse(recorder.askAgainOnce)

        // A 512 KiB image keeps the second push running when it is interrupted.
        val big = File(app.cacheDir, "fota-big.bin").apply { writeBytes(ByteArray(512 * 1024) { (it % 253).toByte() }) }
        val before = recorder.received.size
        OtaPushHelper.getInstance().startOtaPush(big.path, "V0013", "V0014", 1, callback)
        // The wait needs more than ten frames with first byte 3 after the first push, so the
        // interrupt lands mid-transfer.
        assertTrue(waitFor { recorder.received.drop(before).count { it[0].toInt() == 3 } > 10 })
        AlbetoDeviceAgent.interruptFotaPush()
        assertEquals(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT, results.poll(10, TimeUnit.SECONDS))
        assertFalse(AlbetoDeviceAgent.isFotaPushing())
    }

    @Test
    fun wifiRangesAreReadFromTheirOwnStart() {
        val file = File(app.cacheDir, "wifi-fota.bin").apply { writeBytes(ByteArray(1024) { (it % 251).toByte() }) }
        val helper = OtaPushHelper.getInstance()
        // The file is prepared once, and both ranges below read from it.
        assertTrue(helper.prepareFile(file.path))
        val socket = WifiSocketOperation()
        // The range 512 to 1024 in 256-byte chunks gives (1024 - 512) / 256 = 2 frames, which the
        // next wait expects.
        helper.startWifiOtaPush(socket, 512, 1024, 256, 7, 1000, null)
        assertTrue(waitFor { socket.sendQueue.size == 2 })
        assertTrue(waitFor {
            // This is repeated inside the wait until a third frame appears, since the range from 0
            // to 256 adds exactly one.
            if (socket.sendQueue.size < 3) helper.startWifiOtaPush(socket, 0, 256, 256, 7, 1000, null)
            socket.sendQueue.size == 3
        })
        val first = socket.sendQueue.last().payload
        // The last 256 bytes of the newest frame must equal the file's first 256, so the second
        // range was read from 0 and did not continue after 1024.
        assertArrayEquals(file.readBytes().copyOf(256), first.copyOfRange(first.size - 256, first.size))
        helper.closeOtaFile()
    }

    @Test
    fun snTypeFollowsTheSerialPrefix() {
        // The 881 and 882 prefixes map to their own types, and the 777 prefix falls back to
        // notepro.
        assertEquals("notepro", FirmwareUpdateManager.calculateSnType("8810000000000001"))
        assertEquals("notepins", FirmwareUpdateManager.calculateSnType("8820000000000001"))
        assertEquals("notepro", FirmwareUpdateManager.calculateSnType("7770000000000001"))
    }

    companion object {
        const val SN = "8810000000000001"
    }
}
