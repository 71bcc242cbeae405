package sdk.ble.wifi

/**
 * WiFi传输状态枚举
 *
 * 定义WiFi传输过程中的所有状态
 */
enum class WifiTransferState {
    NONE,               // 无状态
    TURNING_ON,         // 正在打开WiFi
    ON,                 // WiFi已打开
    WIFI_CONNECTED,     // WiFi已连接
    DEVICE_CONNECTED,   // 设备已连接
    DEVICE_DISCONNECTED,// 设备已断开
    ERROR               // 错误状态
}
