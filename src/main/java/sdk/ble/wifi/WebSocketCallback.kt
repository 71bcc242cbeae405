package sdk.ble.wifi

/**
 * WebSocket response callback interface.
 */
interface WebSocketCallback {
    /**
     * Called with the bytes of each response received over the WebSocket.
     */
    fun onResponse(data: ByteArray)
}
