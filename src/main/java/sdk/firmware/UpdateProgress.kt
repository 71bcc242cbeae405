package sdk.firmware

/**
 * One progress report of a firmware download or install: percent, status text and a detail (the
 * version, or what has been transferred).
 */
data class UpdateProgress(
    val progress: Int,
    val message: String,
    val version: String
)
