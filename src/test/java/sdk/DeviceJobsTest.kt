/*
 * Drives the device agent against a simulated recorder under Robolectric and checks what reaches
 * the listener. Every test gets a fresh harness whose `events` log records each callback by name.
 * A test calls the agent, then blocks on `events.await` for a named event, optionally with a
 * predicate on its arguments, or polls the recorder's own state through `waitFor`. Most tests
 * connect through the harness first. Some clear `events.events` before a second request so that
 * `await` only sees the reply to that request. The `@After` step closes the harness so no link or
 * scan survives into the next test.
 */
package sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BleConstants
import com.albeto.sdk.proto.BlePackageUtils
import com.albeto.sdk.proto.StorageReq
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.torsatec.penblesdk.entity.BleDevice
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Recorder

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * JUnit builds a new instance per test method, so each test gets its own harness. `events` is
     * the harness's log, so listener callbacks land where the test awaits them.
     */
    private val sdk = DeviceHarness(RuntimeEnvironment.getApplication())
    private val events = sdk.events
    /**
     * Uses the default address, so `sdk.find` and `sdk.connect` locate this recorder by it.
     */
    private val recorder = Recorder(SN)

    @After
    fun stop() {
        // Closes the harness after every test, so a link, scan or held reply left by one test
        // cannot answer the next.
        sdk.close()
    }

    /**
     * Fails the test at once if the harness cannot connect, so later assertions always run over a
     * live link.
     */
    private fun connected() = assertTrue(sdk.connect(recorder))

    @Test
    fun scanReportsDevicesWithASerialNumberUntilStopped() {
        // The filter set on the operation must reach the platform scanner unchanged. The shadow
        // scanner exposes it through `activeScans`, which must hold exactly one scan.
        val filter = ScanFilter.Builder().setDeviceAddress(recorder.address).build()
        AgentManager.getInstance()!!.currentAgent.operation.setScanFilters(listOf(filter))
        AlbetoDeviceAgent.startScan()
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        assertEquals(listOf(filter), scanner.activeScans.single().scanFilters())
        // A result from another address whose record carries no serial number. It is pushed
        // straight into every active callback, and the scan event must leave it out.
        val nameless = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09"),
            ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -60, 0)
        scanner.activeScans.forEach { it.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, nameless) }
        assertTrue(recorder.advertise())
        @Suppress("UNCHECKED_CAST")
        val devices = events.await("scan")!![0] as List<BleDevice>
        assertEquals(listOf(SN), devices.map { it.serialNumber })
        assertEquals(1, events.count("scan"))

        AlbetoDeviceAgent.stopScan()
        // Once `stopScan` has run, the recorder's advertisement must not be picked up any more.
        assertFalse(recorder.advertise())

        // A serial number advertised as text keeps its CJK characters.
        val results = LinkedBlockingQueue<ScanResult>()
        // A bare platform scan that bypasses the agent, so `parseBleDevice` is checked on the raw
        // `ScanResult` alone.
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner.startScan(object : android.bluetooth.le.ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) { results += result }
        })
        Recorder("881测试000000002", "C0:FF:EE:00:00:02", portVersion = 0).advertise()
        // `poll` waits up to five seconds for the advertisement. The multibyte characters must
        // survive parsing unchanged.
        assertEquals("881测试000000002", BlePackageUtils.parseBleDevice(results.poll(5, TimeUnit.SECONDS)).serialNumber)
    }

    @Test
    fun connectBindsTheUserAndADeviceTokenThenDisconnects() {
        connected()
        assertTrue(AlbetoDeviceAgent.isConnected())
        // The handshake binds the harness's `USER_ID`. The licence server must then receive a
        // request whose `sn` field is this recorder's serial number.
        assertEquals(DeviceHarness.USER_ID, recorder.boundToken)
        assertTrue(waitFor { sdk.licence.requests.any { it.second["sn"] == SN } })
        // No device token was passed to this connect, so the recorder must not have been given
        // one.
        assertNull(recorder.deviceToken)

        AlbetoDeviceAgent.disconnect()
        // The predicate makes `await` skip earlier `connectState` events until one whose first
        // argument is 0 arrives.
        assertNotNull(events.await("connectState") { it[0] == 0 })
        assertFalse(AlbetoDeviceAgent.isConnected())

        // The second connect passes a device token, and the recorder must store it exactly as
        // given.
        assertTrue(sdk.connect(recorder, deviceToken = "a1b2c3d4"))
        assertEquals("a1b2c3d4", recorder.deviceToken)
    }

    @Test
    fun aLinkLostWithError133DuringTheHandshakeIsOpenedAgain() {
        // `find` only locates the recorder; the connect below is issued directly so the handshake
        // can be interrupted.
        val device = sdk.find(recorder)
        // Replies are queued rather than sent, so the link can be dropped while the handshake
        // request is still unanswered.
        recorder.holdReplies()
        AlbetoDeviceAgent.connectBleDevice(device, "")
        // Waits for the first frame whose 16-bit value at offset 1 is 1, which shows the held
        // handshake request has gone out.
        assertTrue(waitFor { recorder.received.any { Recorder.u16(it, 1) == 1 } })
        // Drops the link with status 133. The agent must then open a second GATT: the same request
        // arrives twice and the shadow device holds two `BluetoothGatt` objects.
        recorder.disconnect(133)
        assertTrue(waitFor { recorder.received.count { Recorder.u16(it, 1) == 1 } == 2 })
        assertEquals(2, shadowOf(recorder.device).bluetoothGatts.size)
        // Releasing the queued replies in their original order lets the retried handshake finish.
        // The first non-zero `connectState` must be 1, and a storage reply proves that the
        // reopened link carries commands.
        recorder.releaseReplies(reversed = false)
        assertEquals(listOf(1), events.await("connectState") { it[0] != 0 })
        AlbetoDeviceAgent.getStorage()
        assertNotNull(events.await("storage"))
    }

    @Test
    fun aDeviceBoundToAnotherUserRefusesTheHandshake() {
        // A token other than the harness user's makes the recorder refuse the handshake. The
        // `stage` event must name the handshake step and the `status_1` outcome.
        recorder.boundToken = "fedcba9876543210fedcba9876543210"
        assertFalse(sdk.connect(recorder))
        assertNotNull(events.await("stage") { it == listOf("handshake", "status_1") })
        assertFalse(AlbetoDeviceAgent.isConnected())
    }

    @Test
    fun recoveryConnectRebindsToTheHistoricalUserAndNeedsAnId() {
        // The recorder starts out bound to another user, so only the recovery path can connect.
        recorder.boundToken = "fedcba9876543210fedcba9876543210"
        val device = sdk.find(recorder)
        // Clears the log so that the `await` calls below only see what the recovery connect
        // produces.
        events.events.clear()
        // The id after the `client_user_` prefix is rebound with its hyphens removed. For example,
        // `00112233-4455-6677-8899-aabbccddeeff` becomes `00112233445566778899aabbccddeeff` on the
        // recorder.
        AlbetoDeviceAgent.recoveryConnectBleDevice(device, "client_user_00112233-4455-6677-8899-aabbccddeeff")
        assertEquals(1, events.await("connectState") { it[0] != 0 }!![0])
        assertEquals("00112233445566778899aabbccddeeff", recorder.boundToken)

        AlbetoDeviceAgent.disconnect()
        assertNotNull(events.await("connectState") { it[0] == 0 })
        events.events.clear()
        // With nothing after the prefix, the one event recorded must carry the single argument 2.
        AlbetoDeviceAgent.recoveryConnectBleDevice(device, "client_user_")
        assertEquals(listOf(2), events.events.single().second)
    }

    @Test
    fun encryptedLinkCarriesCommandsAndDropsAReplayedFrame() {
        // A second recorder built with `portVersion = 20`, which this test runs as the encrypted
        // link.
        val secure = Recorder("8810000000000002", "C0:FF:EE:00:00:02", portVersion = 20)
        assertTrue(sdk.connect(secure))
        AlbetoDeviceAgent.getStorage()
        assertEquals(Recorder.CAPACITY, events.await("storage")!![0])
        // The recorder must have seen a frame with first byte 1 and value 6 at offset 1. Value 6
        // is also what the reply-order test waits on after `getStorage`.
        assertTrue(secure.received.any { it[0].toInt() == 1 && Recorder.u16(it, 1) == 6 })

        secure.pressRecordButton()
        assertNotNull(events.await("recordStart"))
        // Replays the last frame to the agent. The duplicate must be dropped, so after the second
        // press there is a `recordStop` and still only one `recordStart`.
        secure.resendLast()
        secure.pressRecordButton()
        assertNotNull(events.await("recordStop"))
        // Gives a late duplicate time to arrive before `recordStart` is counted.
        Thread.sleep(300)
        assertEquals(1, events.count("recordStart"))
    }

    @Test
    fun stateStorageClockAndVersionComeFromTheDevice() {
        connected()
        AlbetoDeviceAgent.getState()
        assertEquals(listOf(0, 0), events.await("state"))
        AlbetoDeviceAgent.refreshRecordState()
        // An idle recorder reports not recording, with a session of 0.
        assertEquals(listOf(false, 0L), events.await("recordState"))
        AlbetoDeviceAgent.getStorage()
        val used = recorder.recordings.values.sumOf { it.size.toLong() }
        // The storage reply is capacity, then capacity minus the bytes held, then those bytes
        // divided by 4000. For example, 8000 bytes used gives a third value of 2.
        assertEquals(listOf(Recorder.CAPACITY, Recorder.CAPACITY - used, used / 4000), events.await("storage"))
        AlbetoDeviceAgent.syncTime()
        // The clock that is read back must lie within five seconds of the host clock, in seconds.
        assertTrue(Math.abs((events.await("time")!![1] as Long) - System.currentTimeMillis() / 1000) < 5)
        assertEquals("V66051", AlbetoDeviceAgent.getConnectedDeviceVersion())
    }

    @Test
    fun batteryAndChargingChangesReachTheListener() {
        connected()
        // Battery changes only reach the agent once notifications are on, so the test waits for
        // `notifying` before changing the level.
        assertTrue(waitFor { recorder.notifying })
        recorder.setBattery(42, charging = true)
        assertNotNull(events.await("power") { it[0] == 42 })
        // One change must raise two events: `power` with the level, and `charging` with the flag
        // followed by the level.
        assertNotNull(events.await("charging") { it == listOf(true, 42) })
        // Clears the log so the explicit `getChargingState` below is answered by its own reply,
        // not by the notification.
        events.events.clear()
        AlbetoDeviceAgent.getChargingState()
        assertEquals(listOf(true, 42), events.await("charging"))
    }

    @Test
    fun settingsAreKeptByTheDeviceUntilAFactoryReset() {
        connected()
        AlbetoDeviceAgent.setMicGain(9)
        assertNotNull(events.await("micGain") { it[0] == 9 })
        // The gain is kept in the recorder's settings map as a `Long`.
        assertEquals(9L, recorder.settings[Recorder.MIC_GAIN])
        AlbetoDeviceAgent.setDeviceName("Desk")
        assertNotNull(events.await("name"))
        assertEquals("Desk", recorder.name)
        AlbetoDeviceAgent.setDeviceActive(1)
        // `setDeviceActive` has no awaited event, so the test polls the recorder's flag instead.
        assertTrue(waitFor { recorder.active })

        AlbetoDeviceAgent.restoreFactory()
        // A factory reset must bring the name back to `DEFAULT_NAME`. Reading the gain afterwards
        // must give 5, not the 9 set above.
        assertTrue(waitFor { recorder.name == Recorder.DEFAULT_NAME })
        events.events.clear()
        AlbetoDeviceAgent.readMicGain()
        assertEquals(listOf(5), events.await("micGain"))
    }

    @Test
    fun recordingRunsFromTheAppAndFromTheDevicesOwnButton() {
        connected()
        AlbetoDeviceAgent.startRecord()
        // The session id is created by the recorder, so the test waits for it before it can pause,
        // resume or check state.
        assertTrue(waitFor { recorder.recordingSession != null })
        val session = recorder.recordingSession!!
        AlbetoDeviceAgent.refreshRecordState()
        assertEquals(listOf(true, session), events.await("recordState"))
        AlbetoDeviceAgent.pauseRecord(session)
        assertTrue(waitFor { recorder.paused })
        AlbetoDeviceAgent.resumeRecord(session)
        assertTrue(waitFor { !recorder.paused })
        AlbetoDeviceAgent.stopRecord()
        // Stopping must leave a recording stored under the same session id.
        assertTrue(waitFor { recorder.recordings.containsKey(session) })

        recorder.pressRecordButton()
        // A press of the recorder's own button starts a session the app did not request. The
        // second press must stop that same session.
        val own = events.await("recordStart")!![0]
        recorder.pressRecordButton()
        assertEquals(listOf(own), events.await("recordStop"))
    }

    @Test
    fun filesAreListedFromAStartSessionDeletedAndCleared() {
        connected()
        // `recordings` keeps its keys in order (it offers `firstEntry`). `sessions[1]` is
        // therefore the second session, and a list started from it must hold it and every later
        // one.
        val sessions = recorder.recordings.keys.toList()
        AlbetoDeviceAgent.getFileList()
        // Each listed file is a pair of session id and size in bytes, in the recorder's order.
        assertEquals(recorder.recordings.map { it.key to it.value.size.toLong() }, events.await("files")!![0])
        events.events.clear()
        AlbetoDeviceAgent.getFileList(sessions[1])
        assertEquals(sessions.drop(1), (events.await("files")!![0] as List<*>).map { (it as Pair<*, *>).first })

        AlbetoDeviceAgent.deleteFile(sessions[0])
        // The first delete of a session reports status 0. Deleting the same session again reports
        // 1.
        assertNotNull(events.await("delete") { it == listOf<Any>(sessions[0], 0) })
        AlbetoDeviceAgent.deleteFile(sessions[0])
        assertNotNull(events.await("delete") { it == listOf<Any>(sessions[0], 1) })
        AlbetoDeviceAgent.clearAllFiles()
        assertTrue(waitFor { recorder.recordings.isEmpty() })
        events.events.clear()
        AlbetoDeviceAgent.getFileList()
        // After clearing, the `files` event still arrives, with an empty list as its only
        // argument.
        assertEquals(listOf(emptyList<Any>()), events.await("files"))
    }

    @Test
    fun syncFileDeliversTheRecordingWithItsCrcAndStopsOnRequest() {
        connected()
        // Syncs the whole first recording. The tail must carry the session and the CRC-16 over all
        // of its bytes.
        val (session, audio) = recorder.recordings.firstEntry()
        AlbetoDeviceAgent.syncFile(session, 0, audio.size.toLong())
        assertEquals(listOf(session, Recorder.crc16(audio, 0, audio.size)), events.await("syncTail"))
        val received = ByteArray(audio.size)
        // Locks the log while filtering, since listener threads may still be appending. Each
        // `data` event carries a `Long` offset and a chunk, and copying by offset rebuilds the
        // file whatever order the chunks arrive in.
        synchronized(events.events) {
            events.events.filter { it.first == "data" }.forEach { (_, args) ->
                (args[1] as ByteArray).copyInto(received, (args[0] as Long).toInt())
            }
        }
        assertArrayEquals(audio, received)

        // A much longer recording, so the transfer is still running when `stopSyncFile` is sent.
        val long = recorder.record(1_800_000_000, 60)
        events.events.clear()
        AlbetoDeviceAgent.syncFile(1_800_000_000, 0, long.size.toLong())
        assertNotNull(events.await("data"))
        AlbetoDeviceAgent.stopSyncFile()
        assertNotNull(events.await("syncStop"))
        // Leaves time for a tail still in flight to be counted before the test checks that there
        // is none.
        Thread.sleep(200)
        assertEquals(0, events.count("syncTail"))
        // Holds only if the transfer stopped early. For example, a 10 000-byte recording allows at
        // most 49 `data` events.
        assertTrue(events.count("data") * 200 < long.size)
    }

    @Test
    fun depairUnbindsTheDeviceAndClearsItsRecordingsOnRequest() {
        connected()
        // With `false`, depair unbinds and disconnects but leaves the recordings on the device.
        AlbetoDeviceAgent.depair(false)
        assertEquals(listOf(0), events.await("depair"))
        assertNotNull(events.await("connectState") { it[0] == 0 })
        assertNull(recorder.boundToken)
        assertFalse(recorder.recordings.isEmpty())

        // The unbound recorder accepts a fresh connect. With `true`, depair must also erase every
        // recording.
        assertTrue(sdk.connect(recorder))
        AlbetoDeviceAgent.depair(true)
        assertEquals(listOf(0), events.await("depair"))
        assertTrue(recorder.recordings.isEmpty())
    }

    @Test
    fun wifiSettingsAreOpenedClosedAndKeptByTheDevice() {
        connected()
        AlbetoDeviceAgent.setDeviceWiFi(true)
        assertEquals(listOf(0), events.await("wifiOpen"))
        // Opening must be confirmed by status 0 and must also leave the recorder's wifi flag set.
        assertTrue(recorder.wifiOpen)
        AlbetoDeviceAgent.setDeviceWiFi(false)
        assertTrue(waitFor { !recorder.wifiOpen })

        AlbetoDeviceAgent.setWifiSyncEnable(1)
        assertNotNull(events.await("wifiSync") { it[0] == 1 })
        // The network name and password use non-ASCII characters. They must come back byte for
        // byte from `getWifiSyncConfig(3)`.
        AlbetoDeviceAgent.setWifiSyncConfig(1, 3, "Café-Ω", "grüße-pw")
        assertEquals(listOf(0), events.await("wifiSet"))
        AlbetoDeviceAgent.getWifiSyncList()
        // Entry 3 is then the only saved network, reported as a `Long`.
        assertEquals(listOf(listOf(3L)), events.await("wifiList"))
        AlbetoDeviceAgent.getWifiSyncConfig(3)
        assertEquals(listOf(3L, "Café-Ω", "grüße-pw"), events.await("wifiConfig"))
        AlbetoDeviceAgent.setWifiSyncTest(3)
        assertNotNull(events.await("wifiTest"))
        AlbetoDeviceAgent.getWifiSyncTestResult(3)
        assertEquals(listOf(0), events.await("wifiTestResult"))
        // Deleting entry 3 must empty the recorder's list but leave sync enabled, which is why the
        // enable flag still reads 1 afterwards.
        AlbetoDeviceAgent.deleteWifiSyncConfig(listOf(3))
        assertEquals(listOf(0), events.await("wifiDelete"))
        assertTrue(recorder.wifiEntries.isEmpty())
        events.events.clear()
        AlbetoDeviceAgent.getWifiSyncEnable()
        assertEquals(listOf(1), events.await("wifiSync"))
    }

    @Test
    fun repliesReachTheirRequestsByCommandAndSettingIdInAnyOrder() {
        connected()
        // Values that differ from the defaults, so each reply can be told apart.
        recorder.settings[Recorder.MIC_GAIN] = 7
        recorder.settings[Recorder.AUTO_SYNC] = 1
        recorder.holdReplies()
        AlbetoDeviceAgent.readMicGain()
        AlbetoDeviceAgent.getWifiSyncEnable()
        AlbetoDeviceAgent.getStorage()
        // With replies held, the test waits until the last request (value 6, storage) has arrived
        // before releasing anything.
        assertTrue(waitFor { recorder.received.any { Recorder.u16(it, 1) == 6 } })
        // The replies are sent in reverse order. Each one must still reach its own request,
        // matched by command and setting id rather than by arrival order.
        recorder.releaseReplies(reversed = true)
        assertEquals(listOf(7), events.await("micGain"))
        assertEquals(listOf(1), events.await("wifiSync"))
        assertEquals(Recorder.CAPACITY, events.await("storage")!![0])
    }

    @Test
    fun aWriteTheDeviceNeverAcknowledgesTimesOutAfterOneSecond() {
        connected()
        // The recorder stops acknowledging writes, so the send below can only end by timing out.
        recorder.acknowledgeWrites = false
        val status = LinkedBlockingQueue<Int>()
        val began = System.currentTimeMillis()
        AgentManager.getInstance()!!.currentAgent.operation.sendData(intArrayOf(6), StorageReq().enPkg(),
            { _, code -> status += code }, null)
        // The callback must report `-98`, and no sooner than one second after the send.
        assertEquals(-98, status.poll(5, TimeUnit.SECONDS))
        assertTrue(System.currentTimeMillis() - began >= 1000)

        // A write to a characteristic the device does not have fails at once and waits for no reply.
        val operation = AgentManager.getInstance()!!.currentAgent.operation
        // The characteristic uuid is not offered by the recorder. The write must fail with `-99`,
        // and no waiter for id 77 may be left in `responseWaitList`.
        operation.sendDataByUuid(BleConstants.BleUuid.PRIMARY_SERVER_UUID.toString(), intArrayOf(77),
            "0000ffff-0000-1000-8000-00805f9b34fb", StorageReq().enPkg(), { _, code -> status += code }) {}
        assertEquals(-99, status.poll(5, TimeUnit.SECONDS))
        assertTrue(operation.responseWaitList.none { 77 in it.ids })
    }

    companion object {
        const val SN = "8810000000000001"
    }
}
