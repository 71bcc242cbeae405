/*
 * Downloads one device file by session id. It first asks for the full file list and waits for it
 * through pendingFileList, then finds the entry for sessionId and applies the optional new name.
 * It then hands the entry to downloadFileInternal. The outcome goes to two places: the per-session
 * listener in fileDownloadListeners and transferCallback. transferCallback gets either a
 * completion or an error code: 3001 for not found, 3005 or 3002 for a failed download, and 3000
 * for an unexpected exception.
 */
package sdk.ble.wifi

import android.util.Log
import com.albeto.sdk.internalimpl.DownloadStorageException
import kotlin.coroutines.suspendCoroutine

/**
 * Download and save file from device via WiFi with coroutine support
 */
internal class DownloadWifiFile(
    private val impl: WifiAgentImpl,
    private val sessionId: Long,
    private val newName: String?
) {
    suspend fun run() {
        try {
            // The file list is fetched first because the download needs this session's metadata
            // from the device.
            val requestMessage = WifiMessageProcessor.GetFileListRequest(0L, 0L, false)
            val messageBytes = requestMessage.encode()
            val encryptedData = if (impl.isEncryptionEnabled()) impl.encryptWifiMessage(messageBytes) else null
            val sendData = encryptedData ?: messageBytes

            // Resumed with the device's file list through the continuation stored in
            // pendingFileList.
            val files = suspendCoroutine<List<WifiFileInfo>> { cont ->
                impl.pendingFileList = cont
                impl.webSocket.addRequest(WifiRequestBean(sendData))
            }

            // If sessionId appears more than once in the list, find takes the first matching
            // entry.
            val fileInfo = files.find { it.sessionId == sessionId }

            if (fileInfo == null) {
                // Both the per-session listener and transferCallback hear of the missing file, and
                // the method returns without starting any transfer.
                impl.fileDownloadListeners.remove(sessionId)?.invoke(null, "File with sessionId $sessionId not found")
                impl.transferCallback?.onError(
                    3001,
                    "File with sessionId $sessionId not found"
                )
                return
            }

            // A new name only changes the saved file name. The device session stays the same.
            val updatedFileInfo = if (newName != null) {
                fileInfo.copy(fileName = newName)
            } else {
                fileInfo
            }

            val result = impl.downloadFileInternal(updatedFileInfo)

            // Removed before invoking, so the per-session listener fires at most once.
            val callback = impl.fileDownloadListeners.remove(sessionId)

            if (result.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was just checked.
                val outputPath = result.getOrThrow()
                callback?.invoke(outputPath, null)

                impl.transferCallback?.onFileTransferCompleted(
                    sessionId = sessionId,
                    filePath = outputPath
                )
            } else {
                val exception = result.exceptionOrNull()
                val error = "Download failed: ${exception?.message}"
                callback?.invoke(null, error)

                // Storage failures report 3005 and other download failures report 3002. Exceptions
                // thrown anywhere above report 3000.
                when (exception) {
                    is DownloadStorageException -> {
                        impl.transferCallback?.onError(
                            3005,
                            "Storage error: ${exception.message}"
                        )
                    }
                    else -> {
                        impl.transferCallback?.onError(
                            3002,
                            "Download failed: ${exception?.message}"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("WifiAgentImpl", "Failed to download file: ${e.message}", e)
            // Removing the listener here as well means it still hears of exceptions from the list
            // wait or from downloadFileInternal. Because remove takes the entry out, it is invoked
            // at most once.
            val callback = impl.fileDownloadListeners.remove(sessionId)
            callback?.invoke(null, "Download failed: ${e.message}")

            impl.transferCallback?.onError(
                3000,
                "Download failed: ${e.message}"
            )
        }
    }
}
