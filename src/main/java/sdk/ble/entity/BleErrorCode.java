/*
 * Fixed table of BLE error codes, grouped by thousands: 1xxx for permission, 2xxx for Bluetooth
 * state, 3xxx for operations, and 9999 as the fallback. Each constant carries its number and an
 * English default message, and fromCode maps a number back to its constant.
 */
package sdk.ble.entity;

/**
 * Represents error codes for Bluetooth Low Energy (BLE) operations.
 * This enum provides a standardized set of error codes and their corresponding messages
 * to be used throughout the SDK for consistent error handling.
 */
public enum BleErrorCode {
    // Base permission errors
    NO_BASE_PERMISSION(1000, "No basic permission, please apply at developer platform"),
    NO_DOWNLOAD_PERMISSION(1001, "No download permission, please apply at developer platform"),

    // Bluetooth state errors
    BLUETOOTH_NOT_SUPPORTED(2000, "Device does not support Bluetooth"),
    BLUETOOTH_NOT_ENABLED(2001, "Bluetooth not enabled"),
    BLUETOOTH_NOT_CONNECTED(2002, "Bluetooth not connected"),

    // Business operation errors
    OPERATION_TIMEOUT(3000, "Operation timeout"),
    OPERATION_FAILED(3001, "Operation failed"),

    // Other errors (9999)
    UNKNOWN_ERROR(9999, "Unknown error");

    public final int code;
    public final String defaultMessage;

    BleErrorCode(int code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Get error code enum by code value
     *
     * @param code Error code value
     * @return Corresponding error code enum, returns UNKNOWN_ERROR if not found
     */
    public static BleErrorCode fromCode(int code) {
        // Linear scan over values(), so codes must stay unique because the first match wins. An
        // unmatched number such as 1234 returns UNKNOWN_ERROR, which cannot be told apart from a
        // real 9999.
        for (BleErrorCode errorCode : values()) {
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }
        return UNKNOWN_ERROR;
    }
}
