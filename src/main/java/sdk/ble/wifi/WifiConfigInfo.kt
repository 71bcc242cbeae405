/*
 * Holds the result of reading a device's WiFi settings: a name and password on success, or an
 * error message with both left null. The two factories keep isSuccess consistent with which fields
 * are set.
 */
package sdk.ble.wifi

/**
 * WiFi configuration information from device
 *
 * @property wifiName WiFi SSID
 * @property wifiPass WiFi password
 * @property isSuccess Whether this was a successful retrieval
 * @property errorMessage Error message if retrieval failed
 */
data class WifiConfigInfo(
    val wifiName: String?,
    val wifiPass: String?,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null
) {
    companion object {
        /**
         * Create successful WiFi config info
         */
        @JvmStatic
        fun success(wifiName: String, wifiPass: String): WifiConfigInfo {
            // Always sets isSuccess to true and leaves errorMessage null.
            return WifiConfigInfo(
                wifiName = wifiName,
                wifiPass = wifiPass,
                isSuccess = true
            )
        }

        /**
         * Create error WiFi config info
         */
        @JvmStatic
        fun error(message: String): WifiConfigInfo {
            // Both credentials are null here, so callers check isSuccess before reading them.
            return WifiConfigInfo(
                wifiName = null,
                wifiPass = null,
                isSuccess = false,
                errorMessage = message
            )
        }
    }
}
