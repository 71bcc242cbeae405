/*
 * Encodes a heartbeat pong, encrypts it when encryption is enabled, and queues it on the agent's
 * WebSocket.
 */
package sdk.ble.wifi

import android.util.Log

/**
 * Send heartbeat response.
 */
suspend fun sendHeartbeatPong(agent: WifiAgentImpl) {
    val heartbeatResponse = WifiMessageProcessor.HeartbeatPongRequest()
    val rawMessage = heartbeatResponse.encode()
    val messageData = if (agent.isEncryptionEnabled()) {
        // If encryption returns null, the unencrypted message is sent instead.
        agent.encryptWifiMessage(rawMessage) ?: rawMessage
    } else {
        rawMessage
    }

    Log.d("WifiAgentImpl", "Sending HEARTBEAT_PONG response: ${messageData.toHexString()}")

    agent.webSocket.addRequest(WifiRequestBean(messageData))

    Log.d("WifiAgentImpl", "HEARTBEAT_PONG request added to queue")
}
