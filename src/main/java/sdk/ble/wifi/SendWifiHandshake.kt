/*
 * Builds a handshake request from the agent's handshakeToken, encrypts it when encryption is
 * enabled, and queues it on the agent's WebSocket.
 */
package sdk.ble.wifi

/**
 * Sends the WiFi handshake request
 */
internal class SendWifiHandshake(
    private val impl: WifiAgentImpl
) {
    suspend fun run() {
        // Only queues the handshake. This returns without waiting for any response.
        val message = WifiMessageProcessor.HandshakeRequest(impl.handshakeToken)
        val messageBytes = message.encode()

        val encryptedData = if (impl.isEncryptionEnabled()) impl.encryptWifiMessage(messageBytes) else null
        val sendData = encryptedData ?: messageBytes

        impl.webSocket.addRequest(WifiRequestBean(sendData))
    }
}
