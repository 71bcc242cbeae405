/*
 * Stages of a WiFi transfer, from checking through running to completion or error.
 */
package sdk.ble.wifi

/**
 * WiFi传输类型枚举
 *
 * 定义WiFi传输的不同状态阶段
 */
enum class WifiTransferType {
    NONE,
    CHECK,
    CONNECT,
    RUNNING,
    COMPLETED,
    ERROR
}
