/*
 * Runs a batch download on WifiAgentImpl: it sends a file-list request over the WebSocket,
 * suspends until that request's continuation is resumed with the list, then downloads each listed
 * file one after another. Each file's outcome is added to a result list and reported through
 * transferCallback as a progress step, then a completion or an error. A final summary follows with
 * the success and failure counts.
 */
package sdk.ble.wifi

import android.util.Log
import com.albeto.sdk.internalimpl.DownloadStorageException
import sdk.ble.wifi.IWifiTransferAgent.BatchDownloadResult
import kotlin.coroutines.suspendCoroutine

private const val TAG = "WifiAgentImpl"

/**
 * 批量下载所有文件
 */
internal suspend fun WifiAgentImpl.downloadAllFilesInBatch() {
    try {
        // 获取文件列表
        val getFileListRequest = WifiMessageProcessor.GetFileListRequest(0L, 0L, false)
        var requestData: ByteArray = getFileListRequest.encode()
        
        // When encryption is on, the request is encrypted; if encryptWifiMessage returns null, the
        // plain bytes are sent instead.
        if (isEncryptionEnabled()) {
            requestData = encryptWifiMessage(requestData) ?: requestData
        }
        
        
        // 等待文件列表响应，然后获取文件列表
        val fileList = suspendCoroutine<List<WifiFileInfo>> { continuation ->
            pendingFileList = continuation
            // 发送请求
            webSocket.addRequest(WifiRequestBean(requestData))
        }
        
        // An empty list ends the batch with a completed callback of 0 successes and 0 failures,
        // and onBatchDownloadStarted is never called.
        if (fileList.isEmpty()) {
            Log.i(TAG, "No files to download")
            transferCallback?.onBatchDownloadCompleted(0, 0, emptyList())
            return
        }
        
        Log.i(TAG, "Starting batch download of ${fileList.size} files")
        transferCallback?.onBatchDownloadStarted(fileList.size)
        
        val results = mutableListOf<BatchDownloadResult>()
        var successCount = 0
        var failedCount = 0
        
        // Files are fetched in list order, one at a time, and a failed file does not stop the
        // loop. The progress index is 1-based, so the second of three files reports 2 of 3.
        fileList.forEachIndexed { index, fileInfo ->
            Log.i(TAG, "Downloading file ${index + 1}/${fileList.size}: ${fileInfo.fileName}")
            transferCallback?.onBatchDownloadProgress(index + 1, fileList.size, fileInfo.fileName)
            
            val result = downloadFileInternal(fileInfo)
            if (result.isSuccess) {
                val filePath = result.getOrThrow()
                // The listed entry is rebuilt as IWifiTransferAgent.WifiFileInfo so the result
                // carries the interface's type.
                results.add(BatchDownloadResult(
                    fileInfo = IWifiTransferAgent.WifiFileInfo(
                        sessionId = fileInfo.sessionId,
                        fileName = fileInfo.fileName,
                        fileSize = fileInfo.fileSize,
                        duration = fileInfo.duration.toLong(),
                        timestamp = fileInfo.timestamp,
                        scene = fileInfo.scene
                    ),
                    filePath = filePath,
                    success = true
                ))
                
                // 单文件完成回调
                transferCallback?.onFileTransferCompleted(fileInfo.sessionId, filePath)
                successCount++
                
                Log.i(TAG, "Successfully downloaded: ${fileInfo.fileName}")
            } else {
                // A failed download is still added to results, with a null filePath and the
                // exception message, or "Unknown error" if there is none.
                val error = result.exceptionOrNull()
                val errorMessage = error?.message ?: "Unknown error"
                
                results.add(BatchDownloadResult(
                    fileInfo = IWifiTransferAgent.WifiFileInfo(
                        sessionId = fileInfo.sessionId,
                        fileName = fileInfo.fileName,
                        fileSize = fileInfo.fileSize,
                        duration = fileInfo.duration.toLong(),
                        timestamp = fileInfo.timestamp,
                        scene = fileInfo.scene
                    ),
                    filePath = null,
                    success = false,
                    error = errorMessage
                ))
                
                // 根据错误类型发送不同的错误码
                when (error) {
                    is DownloadStorageException -> {
                        // Storage failures report code 3005; any other failure reports code 3003.
                        transferCallback?.onError(3005, "Storage error: $errorMessage")
                    }
                    else -> {
                        transferCallback?.onError(3003, "Failed to download ${fileInfo.fileName}: $errorMessage")
                    }
                }
                failedCount++
                
                Log.e(TAG, "Failed to download ${fileInfo.fileName}: $errorMessage")
            }
        }
        
        // 发送完成回调
        transferCallback?.onBatchDownloadCompleted(successCount, failedCount, results)
        
    } catch (e: Exception) {
        // An exception that escapes the list request or the loop reports code 3004, and
        // onBatchDownloadCompleted is not called, so the results gathered so far are not
        // delivered.
        Log.e(TAG, "Failed to download all files: ${e.message}", e)
        transferCallback?.onError(3004, "Batch download failed: ${e.message}")
    }
}
