package sdk.ble.wifi

/**
 * Data class for Wi-Fi file information from Protocol 0x0B response
 */
data class WifiFileInfo(
    val sessionId: Long,      // session field from device (actually timestamp)
    val fileName: String,     // formatted timestamp string  
    val fileSize: Long,       // size field from device
    val duration: Int,        // not available in binary protocol
    val timestamp: Long,      // not available in binary protocol
    val scene: Int            // scene field from device
)
