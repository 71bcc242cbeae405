/*
 * Pairs each export format with an integer code and a file extension.
 */
package sdk.audio

enum class AudioExportFormat(val value: Int, val extension: String) {
    PCM(0, "pcm"),
    WAV(2, "wav"),
    OPUS(3, "opus"),
    MP3(1, "mp3")
    ;

    companion object {
        fun fromExtension(extension: String): AudioExportFormat {
            // Case is ignored, so "MP3" gives MP3; unmatched input falls back to PCM, as fromValue
            // also does.
            return values().find { it.extension.equals(extension, ignoreCase = true) } ?: PCM
        }
        
        fun fromValue(value: Int): AudioExportFormat {
            return values().find { it.value == value } ?: PCM
        }
    }
}
