/*
 * Drives the Wi-Fi transfer end to end against a simulated Recorder under Robolectric. Each test
 * connects over BLE through DeviceHarness, starts the transfer, and reads what TransferLog
 * recorded with its await calls. The tests cover listing, single and batch downloads, deletes
 * including one that is never answered, WAV export, the error codes for a refused token, an
 * unknown session, a stop mid-download and a storage failure, both frame ciphers with replay
 * dropping, and AgentManager's own Wi-Fi agent. After each test, stop() ends the transfer, stops
 * the WebSocket server, clears the reconnecting flag, closes the harness and waits until port 8081
 * can be bound again. That last wait lets the next test's server start.
 */
package sdk.ble.wifi

import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BluetoothLeOperation
import com.albeto.sdk.proto.FileSyncContentRsp
import com.albeto.sdk.proto.ProtocolConstants
import com.albeto.sdk.proto.ResponseListener
import com.albeto.sdk.proto.WifiConnector
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.runTest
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
import sdk.AlbetoDeviceAgent
import sdk.DeviceHarness
import sdk.EventRecorder
import sdk.NiceBuildSdk
import sdk.audio.AudioExportFormat
import sdk.audio.AudioExporter
import sdk.audio.Sound
import sdk.waitFor
import standin.Recorder

/** The transfer callback as a log of events. */
class TransferLog : EventRecorder(), IWifiTransferAgent.WifiTransferCallback {
    override fun onConnectionStateChanged(state: IWifiTransferAgent.WifiConnectionState) = add("state", state)
    override fun onHandshakeCompleted(sessionId: String) = add("handshake", sessionId)
    /**
     * Each file is recorded as a sessionId to fileSize pair, so a test can compare the list
     * directly with the recorder's recordings mapped the same way.
     */
    override fun onFileListReceived(files: List<IWifiTransferAgent.WifiFileInfo>) = add("files", files.map { it.sessionId to it.fileSize })
    /**
     * Only the session and the percentage are kept and speed is dropped, so awaits match on the
     * session alone.
     */
    override fun onTransferProgress(sessionId: Long, progress: Int, speed: Double) = add("progress", sessionId, progress)
    override fun onFileTransferCompleted(sessionId: Long, filePath: String) = add("downloaded", sessionId, filePath)
    override fun onFileDeleteCompleted(success: Boolean, deletedCount: Int, error: String) = add("deleted", success, deletedCount)
    override fun onDeviceBatteryUpdate(level: Int, isCharging: Boolean) = add("battery", level)
    override fun onWifiTransferStopped() = add("stopped")
    override fun onBatchDownloadStarted(totalFiles: Int) = add("batchStarted", totalFiles)
    override fun onBatchDownloadProgress(currentIndex: Int, totalFiles: Int, currentFileName: String) = add("batchProgress", currentIndex)
    /**
     * Only file paths are kept. allFilesAreDownloadedThenSomeDeleted reads them back as Files to
     * compare their contents.
     */
    override fun onBatchDownloadCompleted(successCount: Int, failedCount: Int, results: List<IWifiTransferAgent.BatchDownloadResult>) =
        add("batchCompleted", successCount, failedCount, results.map { it.filePath })
    override fun onError(code: Int, message: String) = add("error", code, message)
}

@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = DeviceHarness(app)
    /**
     * Every helper in a test shares this one log. Tests that start more than one session clear its
     * events in between, so an await cannot match an event from the earlier session.
     */
    private val transfer = TransferLog()

    @After
    fun stop() {
        AlbetoDeviceAgent.endWiFiTransfer()
        // The agent must report itself inactive before its server is stopped and the harness is
        // closed below.
        waitFor { !AlbetoDeviceAgent.isWifiTransferActive() }
        (NiceBuildSdk.getWifiAgent() as WifiAgentImpl?)?.webSocket?.stopServer()
        // The cipher test sets reconnecting, which is global. Resetting it here keeps it from
        // carrying into the next test.
        BluetoothLeOperation.reconnecting = false
        sdk.close()
        serverPortFree()
    }

    /** Waits until the app's WebSocket port is released again. */
    private fun serverPortFree() = waitFor { runCatching { java.net.ServerSocket(8081).close() }.isSuccess }

    /** Connects over BLE, then starts the Wi-Fi transfer as the app does; the agent once ready. */
    private fun started(recorder: Recorder): IWifiTransferAgent {
        assertTrue(sdk.connect(recorder))
        // The serial comes from the recorder, so the transfer is started against that device.
        assertTrue(AlbetoDeviceAgent.startWifiTransfer(recorder.serialNumber, transfer))
        assertNotNull(transfer.await("handshake"))
        // This is read after the handshake await, so it is the agent of the transfer just started.
        return AlbetoDeviceAgent.getWifiAgent()!!
    }

    /**
     * Awaits the completion event whose first field is this session and turns its second field,
     * the path passed to onFileTransferCompleted, into a File. Completions for other sessions are
     * skipped by the match.
     */
    private fun downloaded(session: Long) = File(transfer.await("downloaded") { it[0] == session }!![1] as String)

    @Test
    fun transferStartsOverTheHotspotAndEnds() {
        val recorder = Recorder(SN)
        started(recorder)
        assertTrue(AlbetoDeviceAgent.isWifiTransferActive())
        // received holds the frames the device side got, each paired with its numeric type first.
        assertTrue(recorder.wifi.received.any { it.first == 1 })
        // A battery update has to arrive without being asked for once the transfer is up.
        assertNotNull(transfer.await("battery"))

        AlbetoDeviceAgent.endWiFiTransfer()
        assertNotNull(transfer.await("stopped"))
        assertFalse(AlbetoDeviceAgent.isWifiTransferActive())
    }

    @Test
    fun filesAreListedAndOneIsDownloaded() {
        val recorder = Recorder(SN)
        val agent = started(recorder)
        agent.getFileList()
        // The first field of the files event is the list of pairs built in TransferLog, so this
        // equality checks order as well as sizes.
        assertEquals(recorder.recordings.map { it.key to it.value.size.toLong() }, transfer.await("files")!![0])
        // recordings offers firstEntry and lastEntry, so it is a NavigableMap and its entries
        // follow session key order.
        val (session, audio) = recorder.recordings.firstEntry()
        assertTrue(agent.downloadFile(session))
        assertArrayEquals(audio, downloaded(session).readBytes())

        // A sync that ends with an empty frame marked last still writes out what it buffered.
        recorder.wifi.emptyLastFrame = true
        val (last, lastAudio) = recorder.recordings.lastEntry()
        assertTrue(agent.downloadFile(last))
        assertArrayEquals(lastAudio, downloaded(last).readBytes())
    }

    @Test
    fun allFilesAreDownloadedThenSomeDeleted() {
        val recorder = Recorder(SN)
        val agent = started(recorder)
        // The outcome of the whole batch is read from the batchCompleted event, not from this
        // boolean.
        assertTrue(agent.downloadAllFiles())
        val completed = transfer.await("batchCompleted")!!
        // The first two fields are successCount and failedCount: all three recordings succeeded
        // and none failed.
        assertEquals(listOf(3, 0), completed.take(2))
        // Contents are compared as lists because arrays compare by identity. The paths must follow
        // the key order of recordings.
        assertEquals(recorder.recordings.values.map { it.toList() }, (completed[2] as List<*>).map { File(it as String).readBytes().toList() })

        // The first two sessions are deleted, so the next listing should hold one file.
        val sessions = recorder.recordings.keys.take(2)
        assertTrue(agent.deleteFiles(sessions))
        assertEquals(listOf(true, 2), transfer.await("deleted"))
        agent.getFileList()
        assertEquals(1, (transfer.await("files")!![0] as List<*>).size)

        // A delete the device never answers fails when its 30 s are up, and the batch still reports.
        recorder.wifi.unanswered = setOf(14)
        // A daemon thread keeps runTest off the test thread and does not hold the JVM open if the
        // job never ends.
        kotlin.concurrent.thread(isDaemon = true) {
            runTest { DeleteWifiFiles(recorder.recordings.keys.toList(), agent as WifiAgentImpl).run() }
        }
        // The match skips the earlier successful delete event that is still in the log.
        assertEquals(listOf(false, 0), transfer.await("deleted") { it[0] == false })
    }

    @Test
    fun aRecordingIsExportedAfterAWifiDownloadAndAnUnknownOneFails() {
        val recorder = Recorder(SN)
        val agent = started(recorder) as WifiAgentImpl
        val (session, _) = recorder.recordings.firstEntry()
        // One queue takes both outcomes, a File on success and the error String on failure. The
        // cast after each poll therefore fails the test if the other outcome arrived.
        val output = LinkedBlockingQueue<Any>()
        val callback = object : AudioExporter.ExportCallback {
            override fun onProgress(progress: Int, message: String) {}
            override fun onComplete(outputFile: File) {
                output += outputFile
            }
            override fun onError(error: String) {
                output += error
            }
        }
        val dir = File(app.filesDir, "wifi-exports").apply { mkdirs() }
        AlbetoDeviceAgent.exportAudioViaWiFi(session, dir, AudioExportFormat.WAV, 1, callback)
        val wav = (output.poll(30, TimeUnit.SECONDS) as File).readBytes()
        // Skips the 44-byte canonical WAV header and checks the remaining samples against the
        // pitch the recorder uses for this session.
        Sound.check(Sound.samples(wav.copyOfRange(44, wav.size)), 1, 2, Recorder.pitch(session))

        // The recorder never made this session, so the error message has to name it.
        AlbetoDeviceAgent.exportAudioViaWiFi(1234567890, dir, AudioExportFormat.WAV, 2, callback)
        assertTrue((output.poll(10, TimeUnit.SECONDS) as String).contains("1234567890"))
        // Both the successful and the failed export must leave no listeners behind in the agent's
        // maps.
        assertTrue(agent.fileDownloadListeners.isEmpty() && agent.fileDownloadProgressListeners.isEmpty())
    }

    @Test
    fun aWrongTokenAnUnknownSessionAndAStopMidDownloadAreReported() {
        // This first recorder holds a different bound token than the SDK, so the handshake is
        // refused.
        val stranger = Recorder(SN)
        assertTrue(sdk.connect(stranger))
        stranger.boundToken = "fedcba9876543210fedcba9876543210"
        AlbetoDeviceAgent.startWifiTransfer(SN, transfer)
        // The first field of the error event must be 1006.
        assertEquals(1006, transfer.await("error")!![0])
        (NiceBuildSdk.getWifiAgent() as WifiAgentImpl).webSocket.stopServer()
        stranger.wifi.stop()
        AlbetoDeviceAgent.disconnect()
        transfer.events.clear()
        serverPortFree()

        // The second recorder has its own address and is connected afresh.
        val recorder = Recorder(SN, "C0:FF:EE:00:00:02")
        val agent = started(recorder)
        // Session 42 does not exist, so the download reports error 3001.
        agent.downloadFile(42)
        assertEquals(3001, transfer.await("error")!![0])
        // record adds a long recording under this session and keeps its bytes in long, so the
        // download is still running when the stop arrives.
        val long = recorder.record(1_800_000_000, 120)
        agent.downloadFile(1_800_000_000)
        assertNotNull(transfer.await("progress") { it[0] == 1_800_000_000L })
        agent.stopWifiTransfer()
        // The match skips the earlier 3001, leaving the error produced by the stop.
        assertEquals(3002, transfer.await("error") { it[0] != 3001 }!![0])
        assertTrue(long.isNotEmpty())
    }

    @Test
    fun aStorageErrorWhileWritingIsReportedAsSuch() {
        val recorder = Recorder(SN)
        val agent = started(recorder) as WifiAgentImpl
        val (session, _) = recorder.recordings.firstEntry()
        agent.getFileList()
        assertNotNull(transfer.await("files"))
        // Rebuilds the download's file name from the session taken as epoch seconds, formatted in
        // the default time zone with the pattern shown.
        val name = java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", java.util.Locale.getDefault()).format(java.util.Date(session * 1000))
        // A directory in place of the target file makes the write fail, which the agent reports as
        // 3005.
        File(agent.getDownloadDirectory(), "$name.opus").mkdirs()
        agent.downloadFile(session)
        assertEquals(3005, transfer.await("error")!![0])
    }

    @Test
    fun framesAreSealedBothWaysWithEitherCipherAndReplaysDropped() {
        // The whole flow runs once per cipher. Each pass tears down fully at its end, so the next
        // pass starts on a free port with an empty log.
        for (aes in listOf(false, true)) {
            val recorder = Recorder(SN, "C0:FF:EE:00:00:0${if (aes) 4 else 3}", portVersion = 20)
            recorder.wifi.aes = aes
            assertTrue(sdk.connect(recorder))
            // reconnecting follows aes here, so only the AES pass runs with the flag set. stop()
            // clears it afterwards.
            BluetoothLeOperation.reconnecting = aes
            assertTrue(AlbetoDeviceAgent.startWifiTransfer(recorder.serialNumber, transfer))
            assertNotNull(transfer.await("handshake"))
            val agent = AlbetoDeviceAgent.getWifiAgent()!!
            agent.getFileList()
            assertEquals(3, (transfer.await("files")!![0] as List<*>).size)
            assertTrue(recorder.wifi.received.any { it.first == 11 })

            // Counting before the send lets the replay check expect exactly one more battery
            // event.
            val before = transfer.count("battery")
            recorder.wifi.send(3, org.json.JSONObject().put("battery", 55).put("charging", 0))
            // This sends the same sealed frame a second time. If the receiver accepted it, a
            // second battery event would appear.
            recorder.wifi.resendLast()
            assertNotNull(transfer.await("battery") { it[0] == 55 })
            // The pause gives a replayed frame time to surface before the count is checked.
            Thread.sleep(200)
            assertEquals(before + 1, transfer.count("battery"))
            agent.stopWifiTransfer()
            assertNotNull(transfer.await("stopped"))
            recorder.wifi.stop()
            AlbetoDeviceAgent.disconnect()
            transfer.events.clear()
            serverPortFree()
        }
    }

    /** Opens the hotspot over BLE and connects AgentManager's Wi-Fi agent; its events once the handshake is done. */
    private fun legacyWifi(recorder: Recorder): LinkedBlockingQueue<String> {
        // This asks the device over BLE to open its hotspot, and the wait polls the recorder's
        // wifiOpen flag until it has.
        AlbetoDeviceAgent.setDeviceWiFi(true)
        assertTrue(waitFor { recorder.wifiOpen })
        val events = LinkedBlockingQueue<String>()
        val manager = AgentManager.getInstance()!!
        // The listener is added before connectByBle, so the handshake event cannot be missed.
        manager.addWifiListener(object : ResponseListener {
            override fun onHandshakeSuccess() { events += "handshake" }
            override fun onProgress(progress: Double) {}
            override fun onWifiStatusChange(newStatus: com.albeto.sdk.proto.WifiState?, oldStatus: com.albeto.sdk.proto.WifiState?) {}
            override fun onClientTips(tips: com.albeto.sdk.proto.TipsRsp?) {}
            override fun onWifiConnectFail(error: ProtocolConstants.ConnectError?) { events += "error $error" }
            override fun onOtaStatus(currentStatus: ProtocolConstants.OtaTransferStatus?) {}
            override fun onWifiClosed(rsq: com.albeto.sdk.proto.WifiCloseRsp?) {}
            override fun onBatteryLevelUpdate(charging: Boolean, battery: Int, voltage: Int) {}
            override fun onWifiDisconnected() {}
            override fun onClientDisconnect() {}
            override fun onWifiScanFinish() {}
            override fun onWifiConnected() {}
        })
        manager.wifiAgent.connectByBle(DeviceHarness.USER_ID, manager.currentAgent.bleDevice)
        // After this poll the queue is empty, so later polls by the caller see only later events,
        // such as connect errors.
        assertEquals("handshake", events.poll(15, TimeUnit.SECONDS))
        return events
    }

    @Test
    fun agentManagersWifiAgentSyncsAcrossALostChunkAndServesTheRest() {
        val recorder = Recorder(SN, portVersion = 20)
        assertTrue(sdk.connect(recorder))
        val events = legacyWifi(recorder)
        val wifi = AgentManager.getInstance()!!.wifiAgent
        val list = LinkedBlockingQueue<List<Long>>()
        wifi.getFileList(0, false) { rsp -> list += rsp.files.map { it.sessionId } }
        // The list has to match the recordings in their key order.
        assertEquals(recorder.recordings.keys.toList(), list.poll(10, TimeUnit.SECONDS))

        val long = recorder.record(1_800_000_000, 20)
        // The device side drops one chunk once, so the sync must recover before the final array
        // can match.
        recorder.wifi.dropChunkOnce = true
        // The stop reply comes after the last frame and after the sync is asked for again.
        recorder.wifi.holdStopReply = true
        val received = ByteArray(long.size)
        val done = LinkedBlockingQueue<Boolean>()
        // Each chunk is copied to its own offset, so a resent chunk overwrites the same bytes and
        // the result does not depend on arrival order.
        wifi.fileSyncStart(1_800_000_000, 1, 0, long.size, null) { content: FileSyncContentRsp ->
            content.content.copyInto(received, content.offset)
            // isLast ends the wait. Any chunk that never arrived would leave zeros and fail the
            // array check below.
            if (content.isLast) done += true
        }
        assertEquals(true, done.poll(20, TimeUnit.SECONDS))
        assertArrayEquals(long, received)
        assertTrue(recorder.wifi.received.any { it.first == 15 })

        val replies = LinkedBlockingQueue<Any>()
        wifi.fileDelete(1_800_000_000, 1) { replies += it.status }
        assertEquals(0, replies.poll(10, TimeUnit.SECONDS))
        // The device side must really remove the recording, not just reply with status 0.
        assertFalse(recorder.recordings.containsKey(1_800_000_000))
        wifi.extendExitTime { replies += it.status }
        assertEquals(0, replies.poll(10, TimeUnit.SECONDS))
        val log = java.io.ByteArrayOutputStream()
        // A negative offset marks the end of the log. At that point the total written size is
        // queued and compared with the device's log.
        wifi.getDeviceLog(false) { rsp -> if (rsp.offset >= 0) log.write(rsp.data) else replies += log.size() }
        assertEquals(recorder.wifi.log.size, replies.poll(10, TimeUnit.SECONDS))
        wifi.speedTest(true, 512) { rsp -> replies += rsp.packData.size }
        // The reply's payload has to be the 512 bytes asked for.
        assertEquals(512, replies.poll(10, TimeUnit.SECONDS))
        wifi.speedTest(false, 0, null)
        // Stopping the speed test with a null callback must not put any connect error on the
        // listener within 100 ms.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS))

        // Its network request goes with the manager.
        AgentManager.getInstance()!!.destroy()
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        // destroy must have unregistered the network callback, so none left may have WifiConnector
        // as its enclosing class.
        assertTrue(shadowOf(connectivity).networkCallbacks.none { it.javaClass.enclosingClass == WifiConnector::class.java })
    }

    @Test
    fun anEncrypted882IsServedOverAgentManagersWifiAgentOnTheBleLinksNumbers() {
        val recorder = Recorder("882000000024", portVersion = 24)
        assertTrue(sdk.connect(recorder))
        // The BLE link has to carry port version 24 and hold session keys before the Wi-Fi agent
        // is opened on it.
        assertEquals(24, AgentManager.getInstance()!!.currentAgent.bleDevice.portVersion)
        assertNotNull(recorder.sessionKeys())
        legacyWifi(recorder)
        val wifi = AgentManager.getInstance()!!.wifiAgent
        val list = LinkedBlockingQueue<List<Long>>()
        wifi.getFileList(0, false) { rsp -> list += rsp.files.map { it.sessionId } }
        assertEquals(recorder.recordings.keys.toList(), list.poll(10, TimeUnit.SECONDS))
        val (session, audio) = recorder.recordings.firstEntry()
        val received = ByteArray(audio.size)
        val done = LinkedBlockingQueue<Boolean>()
        // This uses the same offset-based reassembly as above, now over the encrypted link.
        wifi.fileSyncStart(session, 1, 0, audio.size, null) { content: FileSyncContentRsp ->
            content.content.copyInto(received, content.offset)
            if (content.isLast) done += true
        }
        assertEquals(true, done.poll(20, TimeUnit.SECONDS))
        assertArrayEquals(audio, received)
    }

    companion object {
        const val SN = "8810000000000001"
    }
}
