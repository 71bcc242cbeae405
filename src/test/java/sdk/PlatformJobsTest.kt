package sdk

import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BluetoothLeOperation
import com.albeto.sdk.proto.HttpHelper
import com.albeto.sdk.proto.HttpUtils
import com.albeto.sdk.proto.StatisticsHelper
import com.albeto.sdk.proto.SyncStatFileRsp
import com.torsatec.penblesdk.entity.BleDevice
import example.JsHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import sdk.ble.BlePermissionManager
import sdk.ble.entity.BleErrorCode
import sdk.network.manager.FeatureManager
import sdk.network.manager.PartnerApiManager
import sdk.network.manager.S3UploadManager
import sdk.network.model.AiSummarizeParams
import sdk.network.model.CompletedPart
import sdk.network.model.CompleteUploadRequest
import sdk.network.model.GeneratePresignedUrlsRequest
import sdk.network.model.SubmitRequest
import sdk.network.model.SummarizeTaskResult
import sdk.network.model.TranscribeResult
import sdk.network.model.UnknownResult
import sdk.network.model.Workflow
import sdk.permission.PermissionManager
import standin.LicenceServer
import standin.PlatformServer
import standin.Recorder

@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first app key cannot download, so permission is refused until a second app with download
     * rights is registered.
     */
    private val platform = PlatformServer().apply {
        registerUser(USER_TOKEN)
        registerApp("app-key", "app-secret", supportDownload = false)
    }

    @After
    fun stop() {
        platform.close()
        // Safe call: there is nothing to destroy when a test never created an agent.
        AgentManager.getInstance()?.destroy()
    }

    private fun initSdk(token: String = USER_TOKEN) {
        AlbetoDeviceAgent.initSDK(app, token, platform.domain)
        // `initPartnerApiData` suspends, so `runBlocking` makes `initSdk` return only after the
        // partner data request has finished.
        runBlocking { NiceBuildSdk.initPartnerApiData() }
    }

    private fun authenticate(key: String = "app-key", secret: String = "app-secret") = runBlocking {
        initSdkAuth(key, secret)
        // The result is true only when the auth chain produced an API token; a refused key or
        // secret gives false.
        NiceBuildSdk.apiToken != null
    }

    @Test
    fun moduleInitSdkGetsThePartnerKeysOfAKnownUserOnly() {
        // Drives the module through the same calls a JavaScript app makes, rather than through the
        // agent directly.
        val host = JsHost(app)
        host.call("initSdk", mapOf("userAccessToken" to USER_TOKEN, "customDomain" to platform.domain))
        assertTrue(waitFor { NiceBuildSdk.isPartnerDataReady() })
        // The partner data must include a PEM private key, and the handshake token derived from it
        // must be 32 characters long.
        assertTrue(BluetoothLeOperation.flutterData["userRSAPrivateKey"].toString().contains("BEGIN PRIVATE KEY"))
        assertEquals(32, NiceBuildSdk.resolveHandshakeToken().length)

        // A token the platform does not know must leave the partner data not ready.
        initSdk("not-a-user")
        assertFalse(NiceBuildSdk.isPartnerDataReady())
    }

    @Test
    fun authChainSetsTheTokensAndARefusalLogsOut() {
        initSdk()
        assertTrue(authenticate())
        assertNotNull(NiceBuildSdk.sdkToken)
        assertTrue(FeatureManager.getInstance(app).isSupportBase())

        // A wrong secret must log the SDK out, clearing both tokens rather than keeping the
        // earlier ones.
        assertFalse(authenticate(secret = "wrong"))
        assertNull(NiceBuildSdk.sdkToken)
        assertNull(NiceBuildSdk.apiToken)
    }

    @Test
    fun downloadIsAllowedOnlyWhenThePlatformSaysSo() {
        initSdk()
        authenticate()
        // The first app lacks download rights, so the check returns an error code; a null result
        // means download is allowed.
        assertEquals(BleErrorCode.NO_DOWNLOAD_PERMISSION, BlePermissionManager.getInstance(app).checkDownloadPermission())
        platform.registerApp("download-app", "secret", supportDownload = true)
        authenticate("download-app", "secret")
        assertNull(BlePermissionManager.getInstance(app).checkDownloadPermission())
    }

    @Test
    fun serialNumberIsSignedAndVerified() = runBlocking {
        initSdk()
        // Signing stores the signature. It must verify for this serial number only, and fail for
        // another.
        assertTrue(NiceBuildSdk.signAndStoreDeviceSn("notepro", SN))
        val signature = AlbetoDeviceAgent.getSnSignature()!!
        val partner = PartnerApiManager.getInstance()
        assertTrue(partner.verifyDeviceSn("notepro", SN, signature)!!.isValid)
        assertFalse(partner.verifyDeviceSn("notepro", "8810000000000002", signature)!!.isValid)

        // Signing an empty serial number fails and must leave the stored signature unchanged.
        assertFalse(NiceBuildSdk.signAndStoreDeviceSn("notepro", ""))
        assertEquals(signature, AlbetoDeviceAgent.getSnSignature())
    }

    @Test
    fun moduleConnectSignsTheSerialNumberOfTheDevice() {
        val host = JsHost(app)
        host.call("initSdk", mapOf("userAccessToken" to USER_TOKEN, "customDomain" to platform.domain))
        // Grants the runtime permissions and turns Bluetooth on, so the module can scan and
        // connect without prompting.
        shadowOf(app).grantPermissions(*PermissionManager.requiredPermissions)
        host.bluetoothOn()
        host.call("startScan")
        assertTrue(Recorder(SN).advertise())
        assertTrue(host.await { host.event("scanResult") != null })

        // A null code means the connect succeeded. Connecting must also sign the device's serial
        // number and record which serial number the signature is for.
        assertNull(host.call("connect", mapOf("serialNumber" to SN)).code)
        assertEquals(SN, BluetoothLeOperation.flutterData["snSignature_forSN"])
        assertTrue(runBlocking { PartnerApiManager.getInstance().verifyDeviceSn("notepro", SN, AlbetoDeviceAgent.getSnSignature()!!) }!!.isValid)
    }

    @Test
    fun metadataIsPostedOnlyForTheDeviceTheSignatureBelongsTo() {
        initSdk()
        runBlocking { NiceBuildSdk.signAndStoreDeviceSn("notepro", SN) }
        // This device has a different serial number from the signed one. Its metadata report must
        // therefore post nothing.
        val other = BleDevice("Recorder", "C0:FF:EE:00:00:02", -40, 0, 881, "V", 0x010203, "8810000000000002", 0, 0)
        AlbetoDeviceAgent.connectBleDevice(other)
        AlbetoDeviceAgent.reportDeviceMetadata()

        val device = BleDevice("Recorder", "C0:FF:EE:00:00:01", -40, 0, 881, "V", 0x010203, SN, 0, 0)
        AlbetoDeviceAgent.connectBleDevice(device)
        AlbetoDeviceAgent.reportDeviceMetadata()
        // Waits for the signed device's post. Its version field `0x010203` must arrive as
        // `V1.2.3`.
        assertTrue(waitFor { platform.metadata.containsKey(SN) })
        assertEquals("V1.2.3", platform.metadata[SN]!!.getAsJsonObject("metadata").get("version").asString)
        // The only key is the signed serial number, so the earlier report for the other device
        // never reached the server.
        assertEquals(setOf(SN), platform.metadata.keys)
    }

    @Test
    fun devicesAreBoundAndUnbound() = runBlocking {
        initSdk()
        NiceBuildSdk.logout()
        // With no token after logout, binding must return null instead of reaching the server.
        assertNull(bindDevice("owner-1", "notepro", SN))

        authenticate()
        val bound = bindDevice("owner-1", "notepro", SN)!!
        assertTrue(bound.isBind)
        assertEquals("owner-1", platform.bindings["notepro/$SN"])
        assertFalse(unbindDeviceRequest(SN, "notepro", "owner-1")!!.isBind)
        // Unbinding once reports not bound. A second unbind of the same device returns null.
        assertNull(unbindDeviceRequest(SN, "notepro", "owner-1"))
    }

    @Test
    fun recordingIsUploadedInPartsAndItsWorkflowsRun() = runBlocking {
        initSdk()
        authenticate()
        // Chunks of 1000 bytes split the 2500-byte file into three parts: 1000, 1000 and 500.
        platform.chunkSize = 1000
        val audio = File(app.cacheDir, "rec.opus").apply { writeBytes(ByteArray(2500) { (it * 7).toByte() }) }
        val fileId = S3UploadManager(NiceBuildSdk.apiService).uploadFile(audio.path, audio.length(), "opus", "notepro", SN,
            1_000, 61_000, 0, 0) {}
        // The server reassembles the parts and must hold exactly the file's bytes.
        assertTrue(platform.files[fileId]!!.contentEquals(audio.readBytes()))

        val submitted = submit(fileId)!!
        // Submitting with no workflows given completes two tasks: a transcription whose single
        // segment ends at 60.0, and a summary that mentions the file id.
        assertEquals(2, getWorkflowStatus(submitted.id)!!.completedTasks)
        val tasks = getWorkflowResult(submitted.id)!!.tasks
        assertEquals(60.0, (tasks[0].result as TranscribeResult).segments.single().end, 0.0)
        assertTrue((tasks[1].result as SummarizeTaskResult).result.summary!!.contains(fileId))

        // A workflow name with no known result type must still come back, as an `UnknownResult`,
        // instead of failing to parse.
        val unknown = NiceBuildSdk.apiService.submit(NiceBuildSdk.apiToken!!, SubmitRequest(listOf(Workflow("speaker_id", AiSummarizeParams()))))
        assertTrue(getWorkflowResult(unknown.body()!!.id)!!.tasks.single().result is UnknownResult)

        NiceBuildSdk.apiToken = null
        // With the API token cleared, `submit` returns null.
        assertNull(submit(fileId))
    }

    @Test
    fun uploadWithoutATokenOrWithAWrongETagIsRefused() = runBlocking {
        initSdk()
        NiceBuildSdk.logout()
        val audio = File(app.cacheDir, "rec.opus").apply { writeBytes(ByteArray(1500) { it.toByte() }) }
        val manager = S3UploadManager(NiceBuildSdk.apiService)
        // Without a token, `uploadFile` throws `IllegalStateException`; `runCatching` captures it
        // so the type can be checked.
        assertTrue(runCatching { manager.uploadFile(audio.path, 1500, "opus", "notepro", SN, 0, 1, 0, 0) {} }.exceptionOrNull() is IllegalStateException)

        authenticate()
        platform.chunkSize = 1000
        // 1500 bytes at a chunk size of 1000 gives two presigned parts.
        val presigned = NiceBuildSdk.apiService.generatePresignedUrls(NiceBuildSdk.apiToken!!, GeneratePresignedUrlsRequest("opus", 1500)).body()!!
        val parts = manager.uploadChunksSync(audio, presigned.parts, presigned.chunkSize) {}
        // The first part's ETag is replaced with a quoted `0` while the second is kept as
        // returned.
        val forged = parts.mapIndexed { i, part -> if (i == 0) CompletedPart(part.partNumber, "\"0\"") else part }
        // Returns only the HTTP status of the completion request, so the forged and the real part
        // lists can be compared.
        fun complete(list: List<CompletedPart>) = runBlocking {
            NiceBuildSdk.apiService.completeUpload(NiceBuildSdk.apiToken!!, CompleteUploadRequest("notepro", SN, presigned.fileId,
                presigned.uploadId, list, "opus", manager.calculateMD5(audio), 0, 1, 1, 0, 0)).code()
        }
        // The forged list is refused with 400. The upload must stay open, since the real list then
        // completes with 200.
        assertEquals(400, complete(forged))
        assertEquals(200, complete(parts))
    }

    @Test
    fun latestFirmwareVersionIsFoundForAPublishedModelOnly() = runBlocking {
        initSdk()
        authenticate()
        platform.publishFirmware("notepro", "881", "V", "V0013", "V0013", "fixes", ByteArray(64) { it.toByte() })
        assertEquals("V0013", NiceBuildSdk.getLatestDeviceVersionNew("notepro", "881", "V")!!.versionNumber)
        // The firmware was published for model `881` only, so a query for `999` finds nothing.
        assertNull(NiceBuildSdk.getLatestDeviceVersionNew("notepro", "999", "V"))
    }

    @Test
    fun anExpiredTokenIsRefusedUntilTheSdkAuthenticatesAgain() = runBlocking {
        initSdk()
        // A one-second token lifetime lets the test cross the expiry within the run.
        platform.tokenLifetimeSeconds = 1
        authenticate()
        platform.publishFirmware("notepro", "881", "V", "V0013", "V0013", "fixes", ByteArray(8))
        NiceBuildSdk.sdkToken = null
        // With `sdkToken` cleared, the lookup must still succeed while the API token is fresh.
        assertNotNull(NiceBuildSdk.getLatestDeviceVersionNew("notepro", "881", "V"))
        Thread.sleep(1_100)
        // After 1.1 seconds the token has expired: the lookup and the binding both return null
        // instead of retrying.
        assertNull(NiceBuildSdk.getLatestDeviceVersionNew("notepro", "881", "V"))
        assertNull(bindDevice("owner-1", "notepro", SN))

        platform.tokenLifetimeSeconds = 60
        // Authenticating again, with a 60-second lifetime, must restore access.
        authenticate()
        assertNotNull(NiceBuildSdk.getLatestDeviceVersionNew("notepro", "881", "V"))
    }

    @Test
    fun licenceServerRefusesTheSerialNumberCheck() {
        LicenceServer().use { licence ->
            HttpHelper.baseUrl = licence.baseUrl
            // `reset` clears the helper's state from earlier tests before the checks below.
            val utils = HttpUtils.getInstance().apply { reset() }
            // An empty `ssn` returns false. The non-empty one returns true, which starts a check
            // against the licence server.
            assertFalse(utils.verifyAppKey(app, SN, "", "V0013"))
            assertTrue(utils.verifyAppKey(app, SN, "ssn-1", "V0013"))
            // Waits until the request has arrived and the check is no longer pending. The server
            // refuses, so `isAllowed` stays false and operations cannot be saved.
            assertTrue(waitFor { licence.requests.isNotEmpty() && !utils.checkPending })
            assertFalse(utils.isAllowed)
            assertEquals("ssn-1", licence.requests.single().second["ssn"])
            assertFalse(utils.saveOperation("connect"))
        }
    }

    @Test
    fun deviceStatisticsReachTheServerAsJsonInAnyLocale() {
        val locale = java.util.Locale.getDefault()
        // Under `fa`, formatted numbers use non-ASCII digits. The JSON sent to the server must
        // still be ASCII-only.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("fa"))
        try {
            LicenceServer().use { licence ->
                HttpHelper.baseUrl = licence.baseUrl
                // Version, RTC day, a user block of just its 90 fixed bytes, a settings block of its 27.
                val stats = Recorder.le(3, 2) + Recorder.le(20_000, 4) + Recorder.le(90, 2) + ByteArray(90) { 1 } +
                    Recorder.le(27, 2) + ByteArray(27) { 2 }
                // The header states the full stats length even when fewer bytes follow. A fragment
                // holding only 100 of the 127 bytes must therefore fail to parse.
                fun fragment(bytes: ByteArray) =
                    SyncStatFileRsp(byteArrayOf(1, 61, 0) + Recorder.le(20_240_101, 4) + byteArrayOf(1, 0, stats.size.toByte()) + bytes)
                assertTrue(runCatching { fragment(stats.copyOf(100)) }.isFailure)
                StatisticsHelper.getInstance().handlePacket(fragment(stats))
                val operation = licence.requests.last().second.getValue("operation")
                assertTrue(operation, operation.all { it.code < 128 })
                val json = org.json.JSONObject(operation)
                assertEquals(20_000, json.getInt("rtcDay"))
                // `rtRecCnt` is read from two bytes of 1 as little-endian: 0x0101 = 257.
                // `privacyStatus` is one byte of the settings block, which is all 2s.
                assertEquals(257, json.getJSONObject("TntStatUserItem").getInt("rtRecCnt"))
                assertEquals(2, json.getJSONObject("TntStatSetItem").getInt("privacyStatus"))
            }
        } finally {
            // Restores the locale so later tests are not run under Persian.
            java.util.Locale.setDefault(locale)
        }
    }

    companion object {
        const val USER_TOKEN = "user-access-token"
        const val SN = "8810000000000001"
    }
}
