package sdk.firmware

import java.io.File

/**
 * 下载结果
 */
data class FirmwareDownloadResult(
    val success: Boolean,
    val file: File? = null,
    val error: String? = null,
    val md5Valid: Boolean = false
)
