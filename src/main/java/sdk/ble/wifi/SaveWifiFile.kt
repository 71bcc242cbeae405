/*
 * Streams one file from the device into the download directory and returns its absolute path as a
 * Result. First it checks that the name stays inside the download directory and opens a buffered
 * output file. It then builds a FileTransferContext and registers it in activeTransfers under the
 * session id. Next it sends a FileSyncRequest and suspends until completionContinuation is resumed
 * with the outcome, with a TransferTimeoutWatcher launched on the same context meanwhile.
 * Exceptions are returned as Result.failure rather than thrown.
 */
package sdk.ble.wifi

import com.albeto.sdk.internalimpl.DownloadStorageException
import com.albeto.sdk.internalimpl.FileTransferContext
import com.albeto.sdk.internalimpl.TransferTimeoutWatcher
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * Download file from device via WiFi
 */
internal class SaveWifiFile(
    private val impl: WifiAgentImpl,
    private val fileInfo: WifiFileInfo
) {
    suspend fun run(): Result<String> {
        return try {
            val outputFile = File(impl.getDownloadDirectory(), fileInfo.fileName)
            // Resolving "." and taking canonicalPath gives the directory with symlinks and ".."
            // resolved, so it compares like for like with outputFile.canonicalPath below.
            val basePath = File(impl.getDownloadDirectory(), ".").canonicalPath
            // For example, base "/data/dl" becomes "/data/dl/". A base that already ends in the
            // separator, such as the root, is left as it is.
            val basePrefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            // Rejects names that resolve outside the download directory, such as "../x". The
            // trailing separator stops base "/dl" from matching "/dl2/x".
            if (!outputFile.canonicalPath.startsWith(basePrefix)) {
                throw IllegalArgumentException("Invalid file name: ${fileInfo.fileName}")
            }

            // A fresh state for each download, with a 32768-byte ByteArrayOutputStream. Its
            // positional arguments must stay in FileTransferContext's constructor order.
            val transferState = FileTransferContext(
                fileInfo,
                outputFile,
                0L,
                0L,
                null,
                false,
                null,
                ByteArrayOutputStream(32768),
                System.currentTimeMillis(),
                0L,
                0.0f
            )
            // The expected size is taken from the device's file listing.
            transferState.totalSize = fileInfo.fileSize

            // If the file cannot be opened, the error becomes DownloadStorageException, which
            // DownloadWifiFile reports as storage error 3005.
            val outputStream = try {
                BufferedOutputStream(FileOutputStream(outputFile), 65536)
            } catch (e: FileNotFoundException) {
                throw DownloadStorageException("Cannot open output file: ${outputFile.absolutePath}", e)
            }

            transferState.outputStream = outputStream
            // Registered under the session id before the sync request is sent.
            impl.activeTransfers[fileInfo.sessionId] = transferState

            // The continuation is registered before the sync request goes out so no response is missed
            val result = suspendCoroutine<Result<File>> { continuation ->
                transferState.completionContinuation = continuation

                // Requests the whole file, starting at offset 0.
                val message = WifiMessageProcessor.FileSyncRequest(
                    sessionId = fileInfo.sessionId,
                    scene = fileInfo.scene.toInt(),
                    start = 0,
                    end = fileInfo.fileSize.toInt()
                )
                val messageBytes = message.encode()
                val encryptedData = if (impl.isEncryptionEnabled()) impl.encryptWifiMessage(messageBytes) else null
                val sendData = encryptedData ?: messageBytes

                impl.webSocket.addRequest(WifiRequestBean(sendData))

                // TransferTimeoutWatcher runs in impl's scope, while this call stays suspended.
                impl.scope.launch {
                    TransferTimeoutWatcher(transferState).watch()
                }
            }

            // The transfer entry is removed on both success and failure, and also in the catch
            // below.
            impl.activeTransfers.remove(fileInfo.sessionId)

            // A File result is mapped to its absolutePath. A failure that carries no exception is
            // reported as "Unknown error".
            if (result.isSuccess) {
                Result.success(result.getOrThrow().absolutePath)
            } else {
                Result.failure(result.exceptionOrNull() ?: Exception("Unknown error"))
            }
        } catch (e: Exception) {
            // Also reached when the path check or opening the file fails before registration.
            // Removing a key that is not present does nothing.
            impl.activeTransfers.remove(fileInfo.sessionId)
            Result.failure(e)
        }
    }
}
