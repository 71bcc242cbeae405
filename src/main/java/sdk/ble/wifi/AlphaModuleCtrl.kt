package sdk.ble.wifi

import kotlin.coroutines.suspendCoroutine

/**
 * Waits for the device's file delete response
 */
internal class AlphaModuleCtrl(
    private val impl: WifiAgentImpl,
    private val request: WifiRequestBean
) {
    /**
     * Sends the delete request and suspends until the continuation stored in pendingDelete is
     * resumed; the continuation is in place before the request goes out.
     */
    suspend fun run(): WifiMessageProcessor.FileDeleteResponse = suspendCoroutine { continuation ->
        impl.pendingDelete = continuation
        impl.webSocket.addRequest(request)
    }
}
