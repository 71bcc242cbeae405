/*
 * Runs the WiFi file-transfer side of a device session: a WebSocket server that the device
 * connects to, a decoder for the device's binary frames, and the app-facing operations for
 * listing, downloading and deleting files. Public calls check the active flag and the READY state,
 * then launch the real work on an IO coroutine scope. Replies come back through the WebSocket
 * listener into handleIncomingMessage, which either resumes a parked continuation or feeds a
 * per-session transfer context. Keys copied from the BLE session encrypt outgoing frames behind a
 * little-endian sequence number, and incoming frames typed above 200 are decrypted and checked
 * against the last sequence received. The connection state, the active flag and the once-only stop
 * notice are shared by the message handler, the disconnect callback and the helper functions in
 * this package.
 */
package sdk.ble.wifi

import android.content.Context
import android.os.Environment
import android.util.Log
import com.albeto.sdk.internalimpl.awaitDeviceHandshake
import com.albeto.sdk.internalimpl.DownloadStorageException
import com.albeto.sdk.internalimpl.FileTransferContext
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.SecretUtil
import com.albeto.sdk.proto.SessionCrypto
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.ble.wifi.IWifiTransferAgent.WifiConnectionState
import sdk.ble.wifi.IWifiTransferAgent.WifiTransferCallback

/**
 * Most fields are internal so that the package-level helpers it launches (handshake, download,
 * delete, stop) can read and change the same session state.
 */
class WifiAgentImpl(private val appContext: Context) : IWifiTransferAgent {
    /**
     * Helpers and both close paths call stopServer on this instance, so there is only ever one
     * server per agent.
     */
    internal val webSocket = WebSocketOperation()
    private val wifiMessageProcessor = WifiMessageProcessor()
    internal val connectionManager = WifiConnectionManager(appContext)
    /**
     * Set by startWifiTransfer before any work is launched; every notification goes through it and
     * is skipped while it is null.
     */
    internal var transferCallback: WifiTransferCallback? = null
    /**
     * Changed only through updateState, which also notifies the callback; read by the operation
     * guards and by getConnectionState.
     */
    private var connectionState = WifiConnectionState.NONE
    /**
     * Becomes true only on a successful handshake reply and false on WIFI_CLOSE or on a client
     * disconnect; startWifiTransfer refuses to run while it is true.
     */
    internal val transferActive = AtomicBoolean(false)
    /**
     * Empty means no handshake has finished yet, which is what makes a say-hello frame trigger a
     * handshake.
     */
    internal var sessionId = ""
    /**
     * Filled from the BLE handshake token in startWifiTransfer and cleared on close; it is
     * compared with the token in say-hello and used as the session id if the device sends none.
     */
    internal var handshakeToken = ""

    // Ensures onWifiTransferStopped is notified exactly once per transfer lifetime
    internal val stopNotified = AtomicBoolean(false)

    // Transfer context for tracking active file transfers
    internal val activeTransfers = mutableMapOf<Long, FileTransferContext>()

    // Coroutine scope for async operations
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Listener for file download completion
    internal val fileDownloadListeners = mutableMapOf<Long, (String?, String?) -> Unit>()
    // Listener for file download progress updates
    internal val fileDownloadProgressListeners = mutableMapOf<Long, (Int) -> Unit>()

    // Encryption keys saved locally before WiFi transfer
    private var sessionKey: ByteArray? = null
    private var sessionNonce: ByteArray? = null
    private var sessionSalt: ByteArray? = null

    // Sequence number of the next outgoing encrypted message
    private var sendSeq = 1

    // Last sequence number received from the device
    private var recvSeq = 0

    // WiFi file session uses ChaCha20-Poly1305 (false) or AES-GCM (true)
    private var useAes = false
    /**
     * Puts the agent back to its no-key state: isEncryptionEnabled turns false and frames above
     * type 200 are no longer decrypted. sendSeq goes back to 1 and recvSeq to 0, so a new
     * session's first device sequence of 1 is accepted.
     */
    internal fun clearEncryptionKeys() {
        sessionKey = null
        sessionNonce = null
        sessionSalt = null
        sendSeq = 1
        recvSeq = 0
        useAes = false
    }

    // Pending operations result continuations
    internal var pendingFileList: Continuation<List<WifiFileInfo>>? = null
    /**
     * Each pending field holds one waiter. The handler nulls the field before resuming it, so a
     * duplicate reply finds nothing to resume and cannot resume it twice.
     */
    internal var pendingFileSyncStatus: Continuation<WifiMessageProcessor.FileSyncStatusResponse>? = null
    internal var pendingDelete: Continuation<WifiMessageProcessor.FileDeleteResponse>? = null

    /**
     * The listener is installed at construction, so frames reach handleIncomingMessage before any
     * transfer is started.
     */
    init {
        setupWebSocketListener()
    }

    /**
     * WiFi name of the device: "Albeto" followed by the last 4 characters of the given value
     */
    internal fun calculateWifiName(deviceSn: String): String {
        // Example: for the value "XY00123456" the result is the fixed prefix followed by "3456";
        // takeLast returns the whole string when it has fewer than 4 characters.
        return "Albeto" + deviceSn.takeLast(4)
    }

    /**
     * WiFi password of the device: the last 8 characters of the given value
     */
    internal fun calculateWifiPassword(deviceSn: String): String {
        // Example: "XY00123456" gives "00123456"; a value shorter than 8 characters is returned
        // whole.
        return deviceSn.takeLast(8)
    }

    /**
     * Same check as checkPrerequisites, for use by package-level helpers.
     */
    internal fun checkPrerequisitesInternal(): Boolean {
        val agent = AgentManager.getInstance().getCurrentAgent()
        if (!agent.isInitialized()) {
            Log.e("WifiAgentImpl", "Device not connected via Bluetooth")
            return false
        }
        return true
    }

    /**
     * Suspends the caller on the IO dispatcher until SaveWifiFile finishes, and returns whatever
     * its run returns.
     */
    internal suspend fun downloadFileInternal(fileInfo: WifiFileInfo) =
        withContext(Dispatchers.IO) { SaveWifiFile(this@WifiAgentImpl, fileInfo).run() }

    /**
     * Prefix the message with the little-endian send sequence and encrypt it
     */
    internal fun encryptWifiMessage(data: ByteArray): ByteArray? {
        // Returns null when any of the three keys is missing or when encryption throws, so callers
        // must handle a null frame.
        return try {
            val key = sessionKey; val nonce = sessionNonce; val salt = sessionSalt
            if (key == null || nonce == null || salt == null) {
                Log.w("WifiAgentImpl", "Local ChaCha20 keys not available for WiFi encryption")
                return null
            }

            // The sequence is taken and advanced before the payload is built, so every attempt
            // uses a fresh number even if the encryption below then throws.
            val seq = sendSeq
            sendSeq = seq + 1
            // Layout is four sequence bytes, lowest first, then the message. Example: seq 258
            // (0x102) gives the bytes 02 01 00 00 ahead of the data.
            val payload = ByteArray(data.size + 4)
            payload[0] = (seq and 0xFF).toByte()
            payload[1] = ((seq shr 8) and 0xFF).toByte()
            payload[2] = ((seq shr 16) and 0xFF).toByte()
            payload[3] = ((seq shr 24) and 0xFF).toByte()
            System.arraycopy(data, 0, payload, 4, data.size)

            // useAes is set in saveEncryptionKeys; decryptMessage passes the same flag, so both
            // directions use one algorithm.
            val encrypted = if (useAes) {
                SecretUtil.gcmEncrypt(payload, key, nonce, salt)
            } else {
                SecretUtil.chachaEncrypt(payload, key, nonce, salt)
            }
            Log.d("WifiAgentImpl", "WiFi message encrypted: ${data.size} -> ${encrypted.size} bytes (seq=$seq, algo=${if (useAes) "AES-GCM" else "ChaCha20-Poly1305"})")
            encrypted
        } catch (e: Exception) {
            Log.e("WifiAgentImpl", "Failed to encrypt WiFi message: ${e.message}")
            null
        }
    }

    /**
     * Directory for downloaded files, falling back to internal storage
     */
    internal fun getDownloadDirectory(): File {
        // getExternalFilesDir can return null when external storage is unavailable, and in that
        // case the app's internal files directory is used.
        val baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: appContext.filesDir
        val dir = File(baseDir, "AlbetoOpus")
        // mkdirs returns false if the directory already exists, so the second exists check accepts
        // a directory that was created by someone else between the two calls; only a directory
        // that is really missing throws.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw DownloadStorageException("Cannot create download directory: ${dir.absolutePath}", null)
        }
        return dir
    }

    /**
     * Uses the same three-key condition that handleIncomingMessage applies before it decrypts.
     */
    internal fun isEncryptionEnabled(): Boolean {
        return sessionKey != null && sessionNonce != null && sessionSalt != null
    }

    /**
     * The package-qualified name calls the top-level openDeviceWifi, not this member of the same
     * name.
     */
    internal suspend fun openDeviceWifi() =
        withContext(Dispatchers.IO) { sdk.ble.wifi.openDeviceWifi(this@WifiAgentImpl) }

    /**
     * Copy the BLE session keys so they stay available during WiFi transfer
     */
    internal fun saveEncryptionKeys() {
        // The arrays are cloned, so the WiFi copies do not share storage with the BLE session
        // arrays.
        sessionKey = SessionCrypto.sessionKey?.clone()
        sessionNonce = SessionCrypto.sessionNonce?.clone()
        sessionSalt = SessionCrypto.sessionSalt?.clone()
        // Outgoing numbering continues from the BLE send sequence. recvSeq restarts at 0, so any
        // device sequence of 1 or more is accepted first.
        sendSeq = SessionCrypto.sendSeq
        recvSeq = 0
        // A null agent, a null crypto object or a thrown error all leave the choice at
        // ChaCha20-Poly1305.
        useAes = try {
            AgentManager.getInstance().getCurrentAgent()?.getSessionCrypto()?.isWifiUseAes() ?: false
        } catch (e: Exception) {
            Log.w("WifiAgentImpl", "saveEncryptionKeys: read wifiUseAes failed: ${e.message}")
            false
        }
        Log.i("WifiAgentImpl", "Saved encryption keys locally before WiFi transfer (hasKey=${sessionKey != null}, sendSeq=$sendSeq, recvSeq=$recvSeq, algo=${if (useAes) "AES-GCM" else "ChaCha20-Poly1305"})")
    }

    /**
     * Runs the package-level awaitDeviceHandshake on the IO dispatcher and suspends until it
     * returns.
     */
    internal suspend fun startWebSocketAndHandshake() =
        withContext(Dispatchers.IO) { awaitDeviceHandshake(this@WifiAgentImpl) }

    /**
     * Update connection state and notify listeners
     */
    internal fun updateState(newState: WifiConnectionState) {
        // Only real changes reach the callback, so reaching DISCONNECTED through both WIFI_CLOSE
        // and a client disconnect reports it once.
        if (connectionState != newState) {
            connectionState = newState
            transferCallback?.onConnectionStateChanged(newState)
        }
    }

    /**
     * Handle incoming message from device
     */
    private fun handleIncomingMessage(data: ByteArray) {
        // Every exception is caught and logged, so one malformed frame cannot break the WebSocket
        // listener. The frame type is the 16-bit value at offsets 4–5, for example bytes 0D 00
        // give type 13. Frames typed 200 or lower, or any frame while keys are missing, are
        // handled as plaintext.
        try {
            // Eight bytes is the shortest frame that can hold the type field at offsets 4–5.
            if (data.size < 8) {
                Log.w("WifiAgentImpl", "Message too short: ${data.size} bytes")
                return
            }

            // Message type is a little-endian 16-bit value at offset 4
            val rawType = (data[4].toInt() and 0xFF) or ((data[5].toInt() and 0xFF) shl 8)

            // Decrypt if type > 200 AND we have local keys
            val (messageData, messageType) = if (rawType > 200 && sessionKey != null && sessionNonce != null && sessionSalt != null) {
                // decryptMessage strips its four-byte sequence, leaving a complete inner frame
                // whose real type is read again at offset 4. A null result (bad tag or replayed
                // sequence) or a frame shorter than 8 bytes drops the message.
                val decrypted = decryptMessage(data)
                if (decrypted == null || decrypted.size < 8) {
                    Log.w("WifiAgentImpl", "Failed to decrypt message with type: $rawType, skipping")
                    return
                }
                val decryptedType = (decrypted[4].toInt() and 0xFF) or ((decrypted[5].toInt() and 0xFF) shl 8)
                Log.d("WifiAgentImpl", "Decrypted message type: $decryptedType (was encrypted as: $rawType)")
                Pair(decrypted, decryptedType)
            } else {
                Pair(data, rawType)
            }
            Log.d("WifiAgentImpl", "Handling message type: $messageType")

            // Types 0–4 are session control frames and 11–14 are file operation replies; anything
            // else is only logged.
            when (messageType) {
                // Universal error
                0 -> {
                    val response = WifiMessageProcessor.UniversalErrorResponse(messageData)
                    Log.e("WifiAgentImpl", "Device error: code=${response.errorCode}, message=${response.errorMessage}")
                    transferCallback?.onError(response.errorCode, response.errorMessage)
                }

                // Handshake
                1 -> {
                    val response = WifiMessageProcessor.HandshakeResponse(messageData)
                    // Status 0 means success. If the device sends no session id, the handshake
                    // token is used instead, so sessionId stays non-empty and later hellos do not
                    // start another handshake.
                    if (response.status == 0) {
                        sessionId = if (response.sessionId.isNotEmpty()) response.sessionId else handshakeToken
                        Log.i("WifiAgentImpl", "Handshake completed successfully! Session: $sessionId")
                        // The active flag is set before READY is announced, so a callback that
                        // calls an operation straight away passes both checks.
                        transferActive.set(true)
                        updateState(WifiConnectionState.READY)
                        transferCallback?.onHandshakeCompleted(sessionId)
                    } else {
                        Log.e("WifiAgentImpl", "Handshake failed with status: ${response.status}")
                        // A failed handshake reports error 1006 and leaves the agent inactive and
                        // not READY.
                        transferCallback?.onError(1006, "Handshake failed with status: ${response.status}")
                    }
                }

                // Say hello
                2 -> {
                    val response = WifiMessageProcessor.SayHelloResponse(messageData)
                    Log.i("WifiAgentImpl", "Device says hello: SN=${response.deviceSn}, Version=${response.version}, pVer=${response.pVer}")
                    // A token mismatch is only logged; the handshake is still sent when no session
                    // exists.
                    if (response.token.isNotEmpty() && !response.token.equals(handshakeToken, ignoreCase = true)) {
                        Log.e("WifiAgentImpl", "Token mismatch! device=${response.token} vs sdk=$handshakeToken —— 握手会被设备拒绝")
                    }
                    // The handshake runs on the scope so the listener thread is not blocked; once
                    // sessionId is set, further hellos are ignored.
                    if (sessionId.isEmpty()) {
                        scope.launch { SendWifiHandshake(this@WifiAgentImpl).run() }
                    }
                }

                // Heartbeat ping
                3 -> {
                    val response = WifiMessageProcessor.HeartbeatPingResponse(messageData)
                    Log.d("WifiAgentImpl", "Processing HEARTBEAT_PING - battery:${response.battery}, charging:${response.isCharging}, voltage:${response.voltage}")
                    // Battery is reported before the pong is launched, and the pong is sent
                    // asynchronously.
                    transferCallback?.onDeviceBatteryUpdate(response.battery, response.isCharging)
                    scope.launch { sendHeartbeatPong(this@WifiAgentImpl) }
                }

                // WiFi close
                4 -> {
                    val response = WifiMessageProcessor.WifiCloseResponse(messageData)
                    Log.i("WifiAgentImpl", "Device closing WiFi: ${response.reason}")
                    // Open file streams are closed before their contexts are dropped, and then the
                    // server is stopped.
                    activeTransfers.values.forEach { it.closeStreams() }
                    activeTransfers.clear()
                    webSocket.stopServer()
                    // The key reset also restores the sequence counters to their starting values
                    // for the next session.
                    sessionId = ""; handshakeToken = ""; clearEncryptionKeys()
                    updateState(WifiConnectionState.DISCONNECTED)
                    transferActive.set(false)
                    Log.i("WifiAgentImpl", "Device closed WiFi")
                    // Stop notification is sent only once, whether WIFI_CLOSE or onClientDisconnected comes first
                    if (stopNotified.compareAndSet(false, true)) {
                        transferCallback?.onWifiTransferStopped()
                    } else {
                        Log.d("WifiAgentImpl", "onWifiTransferStopped already notified (WIFI_CLOSE), skipping")
                    }
                }

                // File list
                11 -> {
                    val response = WifiMessageProcessor.FileListResponse(messageData)
                    Log.i("WifiAgentImpl", "Received file list: count=${response.count} files")
                    // A non-zero status gives the waiter an empty list rather than an error.
                    val list = if (response.status == 0) response.getSessions() else emptyList()
                    // The field is nulled before resuming so that a second list reply finds no
                    // waiter.
                    pendingFileList?.let { cont ->
                        pendingFileList = null
                        cont.resume(list)
                    }
                }

                // File sync status
                12 -> {
                    val response = WifiMessageProcessor.FileSyncStatusResponse(messageData)
                    Log.i("WifiAgentImpl", "Received file sync status: status=${response.status}")

                    // Check for error and fail pending download if needed
                    if (response.status != 0) {
                        // A failing status removes the session's context and resumes its download
                        // waiter with a failure, then closes its streams.
                        val adapter = activeTransfers.remove(response.sessionId)
                        if (adapter != null) {
                            adapter.completionContinuation?.let { continuation ->
                                adapter.completionContinuation = null
                                continuation.resume(Result.failure(Exception("File sync failed: status=${response.status}")))
                            }
                            adapter.closeStreams()
                        }
                    } else if (response.totalSize > 0) {
                        // Update transfer context with precise total size from device
                        activeTransfers[response.sessionId]?.let { it.totalSize = response.totalSize }
                    }

                    // The waiter receives the raw response whatever its status.
                    pendingFileSyncStatus?.let { cont ->
                        pendingFileSyncStatus = null
                        cont.resume(response)
                    }
                }

                // File transfer data message
                13 -> {
                    val response = WifiMessageProcessor.FileSyncContentResponse(messageData)
                    // The full frame is passed along because the file bytes are cut from it after
                    // the header.
                    handleFileContent(response, messageData)
                }

                // File delete
                14 -> {
                    val response = WifiMessageProcessor.FileDeleteResponse(messageData)
                    Log.i("WifiAgentImpl", "Received file delete response: sessionId=${response.sessionId}, status=${response.status}")
                    // The response goes to the waiter unchanged; how its status is read is left to
                    // the waiting code.
                    pendingDelete?.let { cont ->
                        pendingDelete = null
                        cont.resume(response)
                    }
                }

                else -> {
                    Log.w("WifiAgentImpl", "Unknown message type: $messageType, data size: ${messageData.size}")
                }
            }
        } catch (e: Exception) {
            Log.e("WifiAgentImpl", "Failed to handle incoming message: ${e.message}", e)
        }
    }

    /**
     * Check prerequisites before starting WiFi file transfer
     * Verifies device is connected and initialized via Bluetooth
     */
    override fun checkPrerequisites(): Boolean {
        // Check if device is connected and initialized via the SDK agent manager
        val agent = AgentManager.getInstance().getCurrentAgent()
        if (!agent.isInitialized()) {
            Log.e("WifiAgentImpl", "Device not connected via Bluetooth")
            return false
        }

        return true
    }

    /**
     * Delete files from device
     */
    override fun deleteFiles(sessionIds: List<Long>): Boolean {
        // Both the active flag and the READY state are required; a failure is also reported
        // through the callback with a count of 0.
        if (!transferActive.get() || connectionState != WifiConnectionState.READY) {
            Log.w("WifiAgentImpl", "Cannot delete files - WiFi not ready")
            transferCallback?.onFileDeleteCompleted(false, 0, "WiFi connection not ready")
            return false
        }

        if (sessionIds.isEmpty()) {
            transferCallback?.onFileDeleteCompleted(false, 0, "No files selected for deletion")
            return false
        }

        // Returning true only means the delete was launched; the result comes later through the
        // callback.
        scope.launch { DeleteWifiFiles(sessionIds, this@WifiAgentImpl).run() }
        return true
    }

    /**
     * Download all files from device
     */
    override fun downloadAllFiles(): Boolean {
        if (!transferActive.get() || connectionState != WifiConnectionState.READY) {
            Log.w("WifiAgentImpl", "Cannot download files - WiFi not ready")
            return false
        }

        // Returns as soon as the batch download is launched.
        scope.launch { downloadAllFilesInBatch() }
        return true
    }

    /**
     * Download a single file from device
     * If customFileName is provided, it will be used as the destination filename
     */
    override fun downloadFile(sessionId: Long, customFileName: String?): Boolean {
        // Unlike the other operations, this refusal also reports error 3000 through the callback.
        if (!transferActive.get() || connectionState != WifiConnectionState.READY) {
            Log.w("WifiAgentImpl", "WiFi not ready for download, current state: $connectionState")
            transferCallback?.onError(3000, "WiFi connection not ready. Please start WiFi transfer first.")
            return false
        }

        // The file is written by DownloadWifiFile; the returned true only means the work was
        // launched.
        scope.launch { DownloadWifiFile(this@WifiAgentImpl, sessionId, customFileName).run() }
        return true
    }

    /**
     * Get current connection state
     */
    override fun getConnectionState(): WifiConnectionState = connectionState

    /**
     * Get file list from device
     */
    override fun getFileList(): Boolean {
        // The list itself arrives later, as a type 11 reply handled in handleIncomingMessage.
        if (!transferActive.get() || connectionState != WifiConnectionState.READY) {
            Log.w("WifiAgentImpl", "Cannot get file list - WiFi not ready")
            return false
        }

        scope.launch { requestFileList() }
        return true
    }

    /**
     * Check if WiFi transfer is active
     */
    override fun isTransferActive(): Boolean = transferActive.get()

    /**
     * Setup WebSocket listener for device connections
     */
    private fun setupWebSocketListener() {
        webSocket.setListener(object : WebSocketOperation.WebSocketOperationListener {
            override fun onClientConnected() {
                Log.i("WifiAgentImpl", "WebSocket device connected")
            }

            override fun onClientDisconnected() {
                Log.i("WifiAgentImpl", "WebSocket device disconnected")
                // Does nothing unless a transfer is active, so a disconnect before the handshake
                // or after WIFI_CLOSE has already run does not repeat the cleanup.
                if (transferActive.get()) {
                    activeTransfers.values.forEach { it.closeStreams() }
                    activeTransfers.clear()
                    webSocket.stopServer()
                    sessionId = ""; handshakeToken = ""; clearEncryptionKeys()
                    updateState(WifiConnectionState.DISCONNECTED)
                    transferActive.set(false)
                    Log.i("WifiAgentImpl", "WiFi transfer completed normally")
                    // Shares stopNotified with the WIFI_CLOSE branch, so whichever runs first
                    // sends the single stop notice.
                    if (stopNotified.compareAndSet(false, true)) {
                        transferCallback?.onWifiTransferStopped()
                    } else {
                        Log.d("WifiAgentImpl", "onWifiTransferStopped already notified (onClientDisconnected), skipping")
                    }
                }
            }

            override fun onClientMessage(data: ByteArray) {
                handleIncomingMessage(data)
            }

            override fun onServerPortUsed() {
                Log.e("WifiAgentImpl", "WebSocket server port already in use")
                // A busy port is reported as error 1005.
                transferCallback?.onError(1005, "WebSocket port already in use")
            }
        })
    }

    /**
     * Start WiFi file transfer
     * @param userId User ID
     * @param callback WiFi transfer callback
     */
    override fun startWifiTransfer(userId: String, callback: WifiTransferCallback): Boolean {
        // An active transfer is not restarted; the call is refused instead.
        if (transferActive.get()) {
            Log.w("WifiAgentImpl", "WiFi transfer already active")
            return false
        }

        // The callback is stored before the connect is launched, so early frames and state changes
        // can reach it.
        this.transferCallback = callback
        // Use the BLE handshake userToken as the WiFi handshake token
        val resolved = sdk.NiceBuildSdk.resolveHandshakeToken()
        // An empty token is only logged; the transfer still starts and the device can then reject
        // the handshake.
        if (resolved.isEmpty()) {
            Log.e("WifiAgentImpl", "generateToken: handshake token is EMPTY (partnerToken 未就绪?), WiFi 握手将失败")
        } else {
            Log.i("WifiAgentImpl", "generateToken: using BLE handshake userToken (len=${resolved.length})")
        }
        handshakeToken = resolved
        // Re-arms the once-only stop notice for this new transfer.
        stopNotified.set(false)

        scope.launch { connectWifiTransfer(this@WifiAgentImpl, callback, userId) }
        return true
    }

    /**
     * Stop WiFi transfer
     */
    override fun stopWifiTransfer(): Boolean {
        // Stopping an inactive transfer is a no-op that still returns true.
        if (!transferActive.get()) {
            return true
        }

        Log.i("WifiAgentImpl", "Stopping WiFi transfer")
        // The package-qualified name calls the top-level stopWifiTransfer, not this member.
        scope.launch { sdk.ble.wifi.stopWifiTransfer(this@WifiAgentImpl) }
        return true
    }

    /**
     * Handle file content data from device.
     */
    private fun handleFileContent(response: WifiMessageProcessor.FileSyncContentResponse, fullMessage: ByteArray) {
        // Frames for a session with no context are ignored; contexts are added to activeTransfers
        // outside this handler.
        val adapter = activeTransfers[response.sessionId]
        if (adapter == null) {
            Log.w("WifiAgentImpl", "No transfer context for session: ${response.sessionId}")
            return
        }

        try {
            // Extract file data from the message (skip header)
            val fileData = response.getFileData(fullMessage)
            // An empty chunk without the finish flag is ignored. An empty chunk with the flag
            // writes what is left in the buffer, flushes and resumes the waiter with the output
            // file.
            if (fileData.isEmpty()) {
                if (response.isFinished) {
                    Log.i("WifiAgentImpl", "File transfer completed for session: ${response.sessionId}")
                    adapter.isCompleted = true
                    // What the buffer still holds goes to the file before it is reported complete
                    adapter.writeBuffer?.let { adapter.outputStream?.write(it.toByteArray()); it.reset() }
                    adapter.outputStream?.flush()
                    // Remove progress listener on completion
                    fileDownloadProgressListeners.remove(response.sessionId)
                    // Notify callback of completion
                    adapter.completionContinuation?.let { cont ->
                        cont.resume(Result.success(adapter.outputFile))
                    }
                    adapter.closeStreams()
                }
                return
            }

            // Write file data
            adapter.writeBuffer?.write(fileData)
            adapter.bytesReceived += fileData.size

            // Flush buffer periodically (every 32KB)
            if ((adapter.writeBuffer?.size() ?: 0) >= 32 * 1024 || response.isFinished) {
                // The buffer is written out once it holds 32768 bytes or more, or on the last
                // chunk; the stream is flushed only on the last chunk.
                adapter.writeBuffer?.let {
                    val bytes = it.toByteArray()
                    adapter.outputStream?.write(bytes)
                    if (response.isFinished) {
                        adapter.outputStream?.flush()
                    }
                    it.reset()
                }
            }

            // Calculate progress
            val progress = if (adapter.totalSize > 0) {
                ((adapter.bytesReceived * 100) / adapter.totalSize).toInt()
            } else 0

            // Calculate download speed (every second)
            val now = System.currentTimeMillis()
            // Progress is bytesReceived × 100 / totalSize, so 5,000,000 of 10,000,000 gives 50,
            // and an unknown totalSize of 0 gives 0. Speed is worked out no more than once a
            // second: 1,048,576 new bytes over 2000 ms gives 1024 KB / 2 s = 512 KB/s; between
            // updates the last speed is reported again.
            val timeDiff = now - adapter.lastProgressTime
            if (timeDiff >= 1000) { // Update every second
                val bytesDiff = adapter.bytesReceived - adapter.lastProgressBytes
                // Speed in KB/s
                adapter.currentSpeed = if (timeDiff > 0) (bytesDiff / 1024f) / (timeDiff / 1000f) else 0f
                adapter.lastProgressTime = now
                adapter.lastProgressBytes = adapter.bytesReceived
            }

            // Notify progress
            transferCallback?.onTransferProgress(response.sessionId, progress, adapter.currentSpeed.toDouble())
            // Notify per-session progress listener
            fileDownloadProgressListeners[response.sessionId]?.invoke(progress)

            // A chunk that carries data and the finish flag has already been written and flushed
            // above; this step only marks the transfer complete and notifies.
            if (response.isFinished) {
                Log.i("WifiAgentImpl", "File transfer completed for session: ${response.sessionId}")
                adapter.isCompleted = true

                // Remove progress listener on completion
                fileDownloadProgressListeners.remove(response.sessionId)

                // Notify callback of completion
                adapter.completionContinuation?.let { cont ->
                    cont.resume(Result.success(adapter.outputFile))
                }

                // Cleanup
                adapter.closeStreams()
            }

        } catch (e: Exception) {
            // Any failure while writing resumes the waiter with that exception and closes the
            // streams.
            Log.e("WifiAgentImpl", "Failed to handle file content: ${e.message}", e)
            adapter.completionContinuation?.let { cont ->
                cont.resume(Result.failure(e))
            }
            adapter.closeStreams()
        }
    }

    // Decrypts a WiFi message and strips its sequence header
    private fun decryptMessage(encryptedData: ByteArray): ByteArray? {
        return try {
            val key = sessionKey; val nonce = sessionNonce; val salt = sessionSalt
            if (key == null || nonce == null || salt == null) {
                Log.w("WifiAgentImpl", "Local ChaCha20 keys not available for WiFi decryption")
                return null
            }

            // The same useAes flag that picks the encrypt algorithm picks the decrypt algorithm
            // here.
            val decrypted = SecretUtil.aeadDecrypt(encryptedData, key, nonce, salt, useAes)

            Log.d("WifiAgentImpl", "WiFi message decrypted: ${encryptedData.size} -> ${decrypted.size} bytes")
            // decrypted[0..3] = sequence (LE int32), followed by the message
            if (decrypted.size > 4) {
                // The sequence is read lowest byte first, so 05 00 00 00 gives 5. A frame is kept
                // only if its number is higher than the last one accepted, so repeats and older
                // frames are dropped. A decrypted result of four bytes or fewer is returned
                // unchanged, and the caller then discards it as shorter than eight.
                val seq = (decrypted[0].toInt() and 0xFF) or ((decrypted[1].toInt() and 0xFF) shl 8) or ((decrypted[2].toInt() and 0xFF) shl 16) or ((decrypted[3].toInt() and 0xFF) shl 24)
                Log.d("WifiAgentImpl", "WiFi received seq=$seq, expected > $recvSeq")
                if (seq <= recvSeq) {
                    Log.w("WifiAgentImpl", "WiFi message out of sequence: seq=$seq, last=$recvSeq, dropping")
                    return null
                }
                // The last accepted sequence is recorded before the inner frame is returned
                // without its four-byte prefix.
                recvSeq = seq
                decrypted.copyOfRange(4, decrypted.size)
            } else decrypted
        } catch (e: Exception) {
            Log.e("WifiAgentImpl", "Failed to decrypt WiFi message: ${e.message}")
            null
        }
    }

    companion object {
    }
}
