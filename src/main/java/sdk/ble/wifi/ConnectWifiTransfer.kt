/*
 * Runs the start-up sequence of a WiFi transfer on an agent: a prerequisite check, saving the
 * keys, opening the device's WiFi, joining that network, then the WebSocket handshake. Each stage
 * runs only if the previous one succeeded. A failed stage reports its own error code (1001 to
 * 1004) to the callback and returns. Any Exception thrown is logged, moves the state to ERROR and
 * is reported as code 1000. The transfer is flagged active only after a successful handshake.
 */
package sdk.ble.wifi

import android.util.Log

/**
 * Start WiFi transfer.
 */
suspend fun connectWifiTransfer(
    agent: WifiAgentImpl,
    callback: IWifiTransferAgent.WifiTransferCallback,
    connectTarget: String
) {
    try {
        agent.updateState(IWifiTransferAgent.WifiConnectionState.CONNECTING)

        if (!agent.checkPrerequisitesInternal()) {
            callback.onError(1001, "Prerequisites not met")
            return
        }
        agent.saveEncryptionKeys()
        // openDeviceWifi returns a result object rather than throwing, so the name and password
        // below are dereferenced with !! only after isSuccess has been checked.
        val openResult = agent.openDeviceWifi()
        if (!openResult.isSuccess) {
            callback.onError(1002, openResult.errorMessage ?: "Failed to open device WiFi")
            return
        }

        // Connect to device WiFi. Treat failure as fatal.
        val connected = agent.connectionManager.connectToDeviceWifi(
            openResult.wifiName!!,
            openResult.wifiPass!!,
            connectTarget,
        )
        if (!connected) {
            callback.onError(1003, "Failed to connect to device WiFi")
            return
        }

        // Update state after successful connect
        agent.updateState(IWifiTransferAgent.WifiConnectionState.CONNECTED)

        // Start WebSocket and send handshake
        agent.updateState(IWifiTransferAgent.WifiConnectionState.HANDSHAKING)
        val wsResult = agent.startWebSocketAndHandshake()

        // Mark as connected only if the handshake succeeded
        if (wsResult.isSuccess) {
            agent.transferActive.set(true)
        } else {
            callback.onError(1004, "WebSocket handshake failed")
        }

    } catch (e: Exception) {
        Log.e("WifiAgentImpl", "WiFi transfer start failed: ${e.message}", e)
        agent.updateState(IWifiTransferAgent.WifiConnectionState.ERROR)
        callback.onError(1000, "WiFi transfer failed: ${e.message}")
    }
}
