/*
 * Holds the numeric message-type codes exchanged with the device over the WiFi link, split by
 * direction.
 */
package sdk.ble.wifi

object SdkWifiProtocol {
    /** Message types sent by the device. */
    object WifiResponse {
        const val UNIVERSAL_ERR = 0x0000 // 0
        const val HANDSHAKE = 0x0001 // 1
        const val SAY_HELLO = 0x0002 // 2
        const val HEARTBEAT_PING = 0x0003 // 3
        const val WIFI_CLOSE = 0x0004 // 4
        const val GET_FILE_LIST = 0x000B // 11
        const val FILE_SYNC_STATUS = 0x000C // 12
        const val FILE_SYNC_CONTENT = 0x000D // 13
        const val FILE_DELETE = 0x000E // 14
        const val FILE_SYNC_STOP = 0x000F // 15
    }

    /** Message types sent to the device. */
    object WifiRequest {
        /**
         * Request codes reuse the number of the matching response type, so HEARTBEAT_PONG (3)
         * answers HEARTBEAT_PING (3).
         */
        const val HANDSHAKE = 0x0001 // 1
        const val SAY_HELLO_ACK = 0x0002 // 2
        const val HEARTBEAT_PONG = 0x0003 // 3
        const val GET_FILE_LIST = 0x000B // 11
        /**
         * FILE_SYNC shares 12 with FILE_SYNC_STATUS, and no request uses 13, the code of
         * FILE_SYNC_CONTENT.
         */
        const val FILE_SYNC = 0x000C // 12
        const val FILE_DELETE = 0x000E // 14
        const val FILE_SYNC_STOP = 0x000F // 15
    }
}
