/*
 * Deletes a list of device files over Wi-Fi, one at a time, and reports the batch as a whole. For
 * each session id it encodes a delete request, encrypts it when encryption is on, and waits up to
 * 30 s in AwaitFileDelete for the reply. Each outcome adds to one of two counters: status 0 is a
 * success, while a nonzero status, a timeout or any other exception is a failure. After the loop,
 * a single onFileDeleteCompleted call carries the totals.
 */
package sdk.ble.wifi

import android.util.Log
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Batch delete files via WiFi
 */
internal class DeleteWifiFiles(
    private val sessionIds: List<Number>,
    private val impl: WifiAgentImpl
) {
    /**
     * Returns only after every id has succeeded, failed or timed out. For example, ids [7, 8]
     * where 8 times out end as 1 success and 1 failure, with the error "1 file(s) failed to
     * delete".
     */
    suspend fun run() {
        var successCount = 0
        var failureCount = 0

        // Files are deleted one at a time. pendingDelete holds a single continuation, so
        // each response is awaited before the next request is queued.
        sessionIds.forEach { sessionIdNumber ->
            val sessionId = sessionIdNumber.toLong()
            try {
                Log.i("WifiAgentImpl", "Deleting file via WiFi: sessionId=$sessionId")

                val message = WifiMessageProcessor.FileDeleteRequest(sessionId = sessionId)
                val messageBytes = message.encode()
                // When encryption is off, encryptedData is null and the ?: below sends the plain
                // encoded bytes instead.
                val encryptedData = if (impl.isEncryptionEnabled()) impl.encryptWifiMessage(messageBytes) else null
                val sendData = encryptedData ?: messageBytes


                // Each file gets 30 seconds. A timeout counts as one failure and the batch moves
                // on.
                val response = withTimeout(30000L) {
                    AwaitFileDelete(impl, WifiRequestBean(sendData)).run()
                }

                // Status 0 means deleted. Any other value counts as a failure.
                if (response.status == 0) {
                    Log.i("WifiAgentImpl", "File deleted successfully: sessionId=$sessionId")
                    successCount++
                } else {
                    Log.e("WifiAgentImpl", "File deletion failed: sessionId=$sessionId, status=${response.status}")
                    failureCount++
                }
            } catch (e: TimeoutCancellationException) {
                Log.e("WifiAgentImpl", "File deletion timed out: sessionId=$sessionId")
                // Drops the timed-out continuation so the next file registers a fresh one.
                impl.pendingDelete = null
                failureCount++
            } catch (e: Exception) {
                // Any other exception is counted as a failure and does not stop the loop, so the
                // remaining ids are still tried.
                Log.e("WifiAgentImpl", "Failed to delete file $sessionId: ${e.message}", e)
                failureCount++
            }
        }

        Log.i("WifiAgentImpl", "Batch delete completed: $successCount success, $failureCount failed")
        // One callback for the whole batch. It reports success only if no file failed, so an empty
        // list reports success with a count of 0.
        impl.transferCallback?.onFileDeleteCompleted(
            success = failureCount == 0,
            deletedCount = successCount,
            error = if (failureCount > 0) "$failureCount file(s) failed to delete" else ""
        )
    }
}
