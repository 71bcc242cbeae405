package sdk.firmware

/**
 * 安装结果
 */
data class FirmwareInstallResult(
    val success: Boolean,
    val error: String? = null
)
