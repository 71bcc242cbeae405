/*
 * Fetches the device's file list over the WebSocket and passes it to transferCallback, converted
 * to IWifiTransferAgent.WifiFileInfo. The request is encoded and encrypted when encryption is
 * enabled. The coroutine then suspends on the continuation stored in pendingFileList until a reply
 * resumes it.
 */
package sdk.ble.wifi

import android.util.Log

import kotlin.coroutines.suspendCoroutine

import com.albeto.sdk.internalimpl.resumePendingWifiRequest
import kotlinx.coroutines.launch

/**
 * 获取文件列表
 *
 * 通过WebSocket协议请求设备上的文件列表，失败时通过回调报告错误
 */
internal suspend fun WifiAgentImpl.requestFileList() {
    try {
        // 1. 构建请求协议
        val request = WifiMessageProcessor.GetFileListRequest(
            uid = 0,
            start = 0,
            isSingle = false
        )

        // 2. 加密请求数据
        val requestData = request.encode()
        val plain = if (isEncryptionEnabled()) encryptWifiMessage(requestData) else null
        val message = plain ?: requestData
        // 4. 使用suspendCoroutine挂起协程，等待异步回调完成
        val files = suspendCoroutine<List<WifiFileInfo>> { continuation ->
            pendingFileList = continuation
            // Queued once the continuation is in place, so a fast reply is not lost.
            webSocket.addRequest(WifiRequestBean(value = message))
            // resumePendingWifiRequest runs in the agent's scope, with the agent as its argument,
            // while this coroutine stays suspended.
            scope.launch {
                resumePendingWifiRequest(this@requestFileList)
            }

        }

        // 5. 转换为接口定义的文件信息格式
        val fileList = files.map { file ->
            IWifiTransferAgent.WifiFileInfo(
                file.sessionId,
                file.fileName,
                file.fileSize,
                file.duration.toLong(),
                file.timestamp,
                file.scene
            )
        }
        // Called once with the whole converted list, which is empty when the device reports no
        // files. duration is widened to Long for the interface type.
        transferCallback?.onFileListReceived(fileList) // 通知回调
    } catch (e: Exception) {
        Log.e("WifiAgentImpl", "Failed to get file list: ${e.message}", e)
        // Any failure is reported with code 2001, and onFileListReceived is not called.
        transferCallback?.onError(2001, "Failed to get file list: ${e.message}")
    }
}
