package sdk.ble.wifi

import kotlin.coroutines.suspendCoroutine

/**
 * Waits for the device's file delete response
 */
internal class AlphaModuleCtrl(
    private val impl: WifiAgentImpl
) {
    /**
     * Suspends until the continuation stored in pendingDelete is resumed.
     */
    suspend fun run(): WifiMessageProcessor.FileDeleteResponse = suspendCoroutine { continuation ->
        impl.pendingDelete = continuation
    }
}
