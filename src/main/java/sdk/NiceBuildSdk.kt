/*
 * Runs the SDK's setup and the device jobs that span several parts. initSdk must come first: it
 * sets the context, logging and base URLs and registers the listener with the BLE agent manager.
 * It then fetches the tokens and the partner key pair in a background coroutine. The key pair
 * lands in BluetoothLeOperation.flutterData, where the handshake and transcode read it. A BLE
 * export needs cacheFileSizes to have seen the recording, and a Wi-Fi export needs
 * startWifiTransfer to be running; each suspend wrapper turns one agent callback into a return
 * value.
 */
package sdk

import android.content.Context
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import com.albeto.sdk.R
import com.albeto.sdk.internalimpl.ApiConfig
import com.albeto.sdk.internalimpl.ApiTokenFetcher
import com.albeto.sdk.internalimpl.DeviceVersionFetcher
import com.albeto.sdk.internalimpl.PermissionFetcher
import com.albeto.sdk.internalimpl.LogcatTree
import com.albeto.sdk.internalimpl.SdkTokenFetcher
import com.albeto.sdk.internalimpl.TokenManagerHolder
import com.albeto.sdk.internalimpl.createTaskGson
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BleDeviceApi
import com.albeto.sdk.proto.BleEventListener
import com.albeto.sdk.proto.BleLogger
import com.albeto.sdk.proto.BluetoothLeOperation
import com.albeto.sdk.proto.ByteUtils
import com.albeto.sdk.proto.CodecFactory
import com.albeto.sdk.proto.FileDataCheckRsp
import com.albeto.sdk.proto.SyncAppFileRsp
import com.albeto.sdk.proto.VoiceDataListener
import com.torsatec.penblesdk.entity.BleFile
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sdk.audio.AudioExportFormat
import sdk.audio.AudioExporter
import sdk.audio.ExportStage
import sdk.ble.wifi.IWifiTransferAgent
import sdk.ble.wifi.WifiAgentImpl
import sdk.network.ApiService
import sdk.network.manager.PartnerApiManager
import sdk.network.model.DeviceVersionResponse
import sdk.util.FileLoggingTree
import sdk.util.Logger
import sdk.util.SharedPreferenceManager
import timber.log.Timber

/**
 * The SDK's core: its start (context, platform base URL, the BLE agent manager, the event
 * listener, tokens and partner data), the platform services, and the device jobs that combine
 * several parts (file download and export, Wi-Fi transfer).
 */
object NiceBuildSdk {
    /** Directory under the app's files where the SDK's log files are written. */
    const val LOG_DIR = "albeto_sdk_logs"

    /**
     * Set by initSdk. Reading it before then throws UninitializedPropertyAccessException, the case
     * logout catches.
     */
    lateinit var context: Context

    /**
     * Volatile, like apiToken, so writes from other threads show at once; logout sets both to
     * null.
     */
    @Volatile
    var sdkToken: String? = null

    @Volatile
    var apiToken: String? = null

    internal val authManager = TokenManagerHolder(SdkTokenFetcher(), PermissionFetcher(), ApiTokenFetcher())
    val deviceVersionManager = DeviceVersionFetcher()

    /**
     * Holds the last built service paired with the base URL it was built for.
     */
    @Volatile
    private var service: Pair<String, ApiService>? = null

    /**
     * The platform API at ApiConfig.baseUrl, built again whenever the base URL changes.
     */
    val apiService: ApiService
        get() {
            val baseUrl = ApiConfig.baseUrl
            // Example: with baseUrl unchanged, the cached service is returned. After
            // ApiConfig.baseUrl changes, the next read builds a service for the new URL and
            // replaces the pair.
            service?.takeIf { it.first == baseUrl }?.let { return it.second }
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(ApiConfig.httpClientLazy.value as OkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(createTaskGson()))
                .build()
                .create(ApiService::class.java)
                .also { service = baseUrl to it }
        }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken from extra on every initSdk; null when extra has no "userId".
     */
    private var userId: String? = null
    /**
     * Reset by each initSdk and set only once both keys are stored, so it reads false while the
     * fetch runs or after it fails.
     */
    @Volatile
    private var partnerDataReady = false
    /**
     * Maps session id to byte size; entries are added or overwritten, never removed.
     */
    private val fileSizes = ConcurrentHashMap<Long, Long>()
    /**
     * Created by the first startWifiTransfer and kept for every later call.
     */
    private var wifiAgent: WifiAgentImpl? = null

    /**
     * Starts the SDK: keeps the application context, points the platform and partner APIs at
     * baseUrl, starts the BLE agent manager under appKey and registers listener, then fetches the
     * platform tokens (with appKey and appSecret) and the partner key pair (with userAccessToken)
     * in the background. extra may carry "userId", the user the device is bound to.
     */
    fun initSdk(
        context: Context,
        appKey: String?,
        appSecret: String?,
        listener: BleEventListener,
        baseUrl: String,
        extra: Map<String, String>,
        customDomain: String,
        userAccessToken: String
    ) {
        this.context = context.applicationContext
        // Trees are planted only when none exists, so a second initSdk does not log each line
        // twice.
        if (Timber.treeCount == 0) {
            Timber.plant(LogcatTree(), FileLoggingTree())
        }
        val logDir = File(this.context.filesDir, LOG_DIR).apply { mkdirs() }
        BleLogger.logFilePath = File(logDir, "albeto_sdk_ble.log").absolutePath
        configureLogFiles(logDir)
        Logger.i("initSdk: domain=$customDomain")
        ApiConfig.baseUrl = baseUrl
        // A failure is logged and initSdk goes on; ApiConfig already holds the new URL.
        runCatching { getPartnerApiManager().updateBaseUrl(baseUrl) }
            .onFailure { Logger.e(it, "initSdk: invalid base URL $baseUrl") }
        getPartnerApiManager().setUserAccessToken(userAccessToken)
        userId = extra["userId"]
        partnerDataReady = false
        // A null appKey registers as an empty string, while the token fetch below is skipped for
        // null or empty keys.
        AgentManager.getOrCreate(this.context, appKey ?: "").addListener(listener)
        // One coroutine runs the token fetch, then the partner key fetch; initSdk returns before
        // either ends.
        scope.launch {
            if (!appKey.isNullOrEmpty()) {
                getAuthAndPermission(appKey, appSecret)
            }
            initPartnerApiData()
        }
    }

    /**
     * Points the SDK's SLF4J backend at its log directory with the configuration it ships
     * (R.raw.logback); FileLoggingTree's lines then reach the log file there.
     */
    private fun configureLogFiles(logDir: File) {
        // Returns without changes when SLF4J is not backed by logback.
        val loggerContext = LoggerFactory.getILoggerFactory() as? LoggerContext ?: return
        // Drops any earlier configuration, so a repeated initSdk replaces the file appenders
        // instead of adding more.
        loggerContext.reset()
        // Set after reset, which clears properties, and before doConfigure, so the configuration
        // can refer to LOG_DIR.
        loggerContext.putProperty("LOG_DIR", logDir.absolutePath)
        try {
            context.resources.openRawResource(R.raw.logback).use {
                JoranConfigurator().apply { setContext(loggerContext) }.doConfigure(it)
            }
        } catch (e: Exception) {
            // Only file output is affected; the Logcat tree planted in initSdk keeps working.
            Logger.e(e, "initSdk: log file configuration failed")
        }
    }

    fun getPartnerApiManager(): PartnerApiManager = PartnerApiManager.getInstance()

    /**
     * Fetches the user's partner key pair; the device handshake sends the public key and unwraps
     * the session key with the private one.
     */
    suspend fun initPartnerApiData() {
        val keys = getPartnerApiManager().generateRsaKeyPair()
        // Both keys are needed. With either one missing, nothing is stored and partner data stays
        // not ready.
        if (keys?.publicKey == null || keys.privateKey == null) {
            Logger.e("initPartnerApiData: no partner key pair")
            partnerDataReady = false
            return
        }
        BluetoothLeOperation.flutterData["userRSAPublicKey"] = keys.publicKey
        BluetoothLeOperation.flutterData["userRSAPrivateKey"] = keys.privateKey
        partnerDataReady = true
        Logger.i("initPartnerApiData: partner key pair ready")
    }

    fun isPartnerDataReady(): Boolean = partnerDataReady

    /**
     * The token the device binds to: the user id (32 hex digits, without the "client_user_"
     * prefix or dashes), else one derived from the user access token.
     */
    fun resolveHandshakeToken(): String {
        // Example: "client_user_12ab-34cd" becomes "12ab34cd". An id that is only the prefix
        // becomes empty and falls through to the access token.
        val id = userId?.removePrefix("client_user_")?.replace("-", "")
        if (!id.isNullOrEmpty()) {
            return id
        }
        val accessToken = getPartnerApiManager().getUserAccessToken()
        // With no access token the result is an empty string.
        return if (accessToken.isNullOrEmpty()) "" else ByteUtils.md5HexUtf8(accessToken)
    }

    /**
     * Signs the device serial number with the partner API and keeps the signature, with the
     * number it was issued for, where the metadata report reads it.
     */
    suspend fun signAndStoreDeviceSn(type: String, sn: String): Boolean {
        // A null response or a null signature returns false and leaves the stored values as they
        // were.
        val signature = getPartnerApiManager().signDeviceSn(type, sn)?.signature ?: return false
        BluetoothLeOperation.flutterData["snSignature"] = signature
        BluetoothLeOperation.flutterData["snSignature_forSN"] = sn
        return true
    }

    suspend fun getAuthAndPermission(appKey: String?, appSecret: String?): Boolean =
        sdk.getAuthAndPermission(appKey, appSecret)

    suspend fun getLatestDeviceVersionNew(snType: String, model: String, versionType: String): DeviceVersionResponse? =
        sdk.getLatestDeviceVersionNew(snType, model, versionType)

    fun logout() {
        // Only the tokens are cleared; the partner key pair, userId and the BLE agent stay.
        sdkToken = null
        apiToken = null
        try {
            SharedPreferenceManager.clearTokens(context)
        } catch (e: UninitializedPropertyAccessException) {
            Logger.w(e, "logout before initSdk")
        }
        Logger.i("logout: tokens cleared")
    }

    /**
     * Null when the agent manager or its current agent is missing.
     */
    private fun agent(): BleDeviceApi? = AgentManager.getInstance()?.getCurrentAgent()

    suspend fun syncAppFileInfoSuspend(fileType: Int, size: Long): SyncAppFileRsp? {
        // Without an agent this returns null at once and sends nothing. Otherwise the coroutine
        // waits until the response callback resumes it with the reply.
        val agent = agent() ?: return null
        return suspendCoroutine { cont ->
            agent.syncAppFileInfo(fileType, size, SyncAppFileInfoLogCallback, SyncAppFileInfoResponseCallback(cont))
        }
    }

    suspend fun syncAppFileDataSuspend(fileType: Int, offset: Long, size: Int, data: ByteArray): SyncAppFileRsp? {
        // Same pattern as syncAppFileInfoSuspend, for one chunk of data at offset.
        val agent = agent() ?: return null
        return suspendCoroutine { cont ->
            agent.syncAppFileData(fileType, offset, size, data, SyncAppFileDataLogCallback, SyncAppFileDataResponseCallback(cont))
        }
    }

    suspend fun fileDataCheckSuspend(type: Int, crc: Short): FileDataCheckRsp? {
        val agent = agent() ?: return null
        return suspendCoroutine { cont ->
            agent.fileDataCheck(type, crc, FileDataCheckLogCallback, FileDataCheckCallback(cont))
        }
    }

    /**
     * Remembers each recording's size from a file list; a download over BLE runs to that size.
     */
    fun cacheFileSizes(files: List<BleFile>) {
        for (file in files) {
            // A later list overwrites the size kept for the same session.
            fileSizes[file.sessionId] = file.fileSize
        }
    }

    /**
     * Example: session 42 with extension "wav" gives outputDir/42.wav.
     */
    private fun exportTarget(outputDir: File, sessionId: Long, format: AudioExportFormat) =
        File(outputDir, "$sessionId.${format.extension}").absolutePath

    /**
     * Downloads recording sessionId over BLE into the cache, then exports it to format in
     * outputDir; progress, stages, the result and errors go to callback.
     */
    fun exportAudio(
        sessionId: Long,
        outputDir: File,
        format: AudioExportFormat,
        channels: Int,
        callback: AudioExporter.ExportCallback
    ) {
        val size = fileSizes[sessionId]
        val agent = agent()
        // The size is checked before the connection, so an unlisted recording is reported even
        // when no device is connected.
        if (size == null || size <= 0) {
            callback.onError("Unknown recording $sessionId: list the files first")
            return
        }
        if (agent == null || !agent.isConnected()) {
            callback.onError("Device not connected")
            return
        }
        callback.onStageChanged(ExportStage.DOWNLOADING)
        // There is one cache file per session; a new export of the same session writes over it.
        val download = File(context.cacheDir, "download_$sessionId.opus")
        // Truncated so that the length check at the end measures only this download.
        val out = RandomAccessFile(download, "rw").apply { setLength(0) }
        var received = 0L
        var lastProgress = -1
        val sink = CodecFactory.createSink()
        sink.setOriginalDataCallBack(VoiceDataListener<ByteArray> { bytes, offset ->
            out.seek(offset)
            out.write(bytes)
            received += bytes.size
            // Example: size 1000 and received 250 give 25. The cap holds the value at 100 if more
            // bytes than size arrive, and only a changed value is reported.
            val progress = (received * 100 / size).toInt().coerceAtMost(100)
            if (progress != lastProgress) {
                lastProgress = progress
                callback.onProgress(progress, "Downloading...")
            }
        })
        sink.setFinishCallBack { reason ->
            out.close()
            // Any finish reason other than 29, or a file shorter than the listed size, fails the
            // export; the partial file stays in the cache.
            if (reason != 29 || download.length() < size) {
                callback.onError("Download of recording $sessionId failed")
                return@setFinishCallBack
            }
            callback.onStageChanged(ExportStage.TRANSCODING)
            transcode(download, exportTarget(outputDir, sessionId, format), format, channels, callback)
        }
        // Requests bytes 0 to size. An unsent or refused request is only logged in these
        // callbacks; callback learns the outcome through the sink's finish callback.
        agent.syncFile(sessionId, 0, size, { sent ->
            if (!sent) {
                Logger.e("exportAudio: sync request for $sessionId not sent")
            }
        }, { head ->
            if (head == null || head.status != 0) {
                Logger.e("exportAudio: device refused to send $sessionId (status ${head?.status})")
            }
        }, { tail -> Logger.d("exportAudio: $sessionId received, crc=${tail?.crc}") }, sink)
    }

    /**
     * Like exportAudio, with the recording downloaded over the device's Wi-Fi; the Wi-Fi transfer
     * must be running.
     */
    fun exportAudioViaWiFi(
        sessionId: Long,
        outputDir: File,
        format: AudioExportFormat,
        channels: Int,
        callback: AudioExporter.ExportCallback
    ) {
        val agent = wifiAgent
        // A transfer must have been started with startWifiTransfer and must still be active.
        if (agent == null || !agent.isTransferActive()) {
            callback.onError("Wi-Fi transfer not active")
            return
        }
        callback.onStageChanged(ExportStage.DOWNLOADING)
        // Listeners are keyed by session, so a second export of the same session replaces the
        // first one's listeners.
        agent.fileDownloadProgressListeners[sessionId] = { progress -> callback.onProgress(progress, "Downloading...") }
        // The progress listener is removed before anything else, so no progress arrives after the
        // result.
        agent.fileDownloadListeners[sessionId] = { path, error ->
            agent.fileDownloadProgressListeners.remove(sessionId)
            if (path == null) {
                callback.onError(error ?: "Download of recording $sessionId failed")
            } else {
                callback.onStageChanged(ExportStage.TRANSCODING)
                transcode(File(path), exportTarget(outputDir, sessionId, format), format, channels, callback)
            }
        }
        if (!agent.downloadFile(sessionId)) {
            // Both listeners are removed, so a later download of this session does not answer this
            // export.
            agent.fileDownloadListeners.remove(sessionId)
            agent.fileDownloadProgressListeners.remove(sessionId)
            callback.onError("Download of recording $sessionId could not start")
        }
    }

    private fun transcode(input: File, outputPath: String, format: AudioExportFormat, channels: Int,
                          callback: AudioExporter.ExportCallback) {
        // Null until initPartnerApiData has stored the private key; it is passed on unchanged.
        val key = BluetoothLeOperation.flutterData["userRSAPrivateKey"] as? String
        AudioExporter(context).exportAudioAsync(input, outputPath, format, key, channels, TranscodeStageCallback(callback))
    }

    fun startWifiTransfer(sn: String, callback: IWifiTransferAgent.WifiTransferCallback): Boolean {
        // Reuses the existing agent; only the first call creates one.
        val agent = wifiAgent ?: WifiAgentImpl(context).also { wifiAgent = it }
        return agent.startWifiTransfer(sn, callback)
    }

    fun stopWifiTransfer() {
        wifiAgent?.stopWifiTransfer()
    }

    fun isWifiTransferActive(): Boolean = wifiAgent?.isTransferActive() ?: false

    fun getWifiAgent(): IWifiTransferAgent? = wifiAgent
}
