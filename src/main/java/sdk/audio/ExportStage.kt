package sdk.audio

/**
 * Export stage constants
 */
enum class ExportStage(val code: Int) {
    /**
     * Codes start at 1 (DOWNLOADING's ordinal is 0), so compare code, not ordinal.
     */
    DOWNLOADING(1),
    TRANSCODING(2),
}
