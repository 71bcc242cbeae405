/*
 * Sends one file delete request over the WebSocket and suspends until the device's delete response
 * resumes the continuation held in WifiAgentImpl.pendingDelete. Cancellation, such as a caller's
 * timeout, ends the wait.
 */
package sdk.ble.wifi

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Waits for the device's file delete response
 */
internal class AwaitFileDelete(
    private val impl: WifiAgentImpl,
    private val request: WifiRequestBean
) {
    /**
     * Sends the delete request and suspends until the continuation stored in pendingDelete is
     * resumed, or the caller's timeout cancels the wait; the continuation is in place before the
     * request goes out.
     */
    suspend fun run(): WifiMessageProcessor.FileDeleteResponse = suspendCancellableCoroutine { continuation ->
        impl.pendingDelete = continuation
        impl.webSocket.addRequest(request)
    }
}
