package sdk.ble.wifi

import android.util.Log
import kotlin.coroutines.resume

/**
 * Stop WiFi transfer.
 */
suspend fun stopWifiTransfer(agent: WifiAgentImpl) {
    // Waiters are resumed with empty values so suspended callers return instead of hanging. They
    // are then cleared so a later stop cannot resume them again.
    try {
        // Cancel active transfers, failing their downloads, and release pending requests
        agent.activeTransfers.values.forEach {
            it.closeStreams()
            it.completionContinuation?.resume(Result.failure(Exception("WiFi transfer stopped")))
            it.completionContinuation = null
        }
        agent.activeTransfers.clear()

        agent.pendingFileList?.resume(emptyList())
        agent.pendingFileList = null

        agent.pendingFileSyncStatus?.resume(WifiMessageProcessor.FileSyncStatusResponse(ByteArray(0)))
        agent.pendingFileSyncStatus = null

        agent.webSocket.stopServer()

        // Disconnect device WiFi
        agent.connectionManager.disconnectWifi()
        agent.updateState(IWifiTransferAgent.WifiConnectionState.DISCONNECTED)
        agent.transferActive.set(false)
        agent.sessionId = ""
        agent.handshakeToken = ""
        // Clear encryption keys
        agent.clearEncryptionKeys()

    } catch (e: Exception) {
        Log.e("WifiAgentImpl", "Error stopping WiFi transfer: ${e.message}", e)
        agent.transferCallback?.onError(1007, "Failed to stop WiFi transfer: ${e.message}")
    }
    // Notify the stop only once, using the AtomicBoolean as a guard
    if (agent.stopNotified.compareAndSet(false, true)) {
        // Runs even if cleanup threw. The flag is never reset here, so only the first stop
        // notifies.
        agent.transferCallback?.onWifiTransferStopped()
    } else {
        Log.d("WifiAgentImpl", "onWifiTransferStopped already notified, skipping duplicate")
    }
}
