package sdk.audio

import java.io.File

import sdk.util.Logger

/**
 * Exports an audio file to the given format.
 * 
 * @param file Input audio file
 * @param format Target format: 0=PCM, 1=MP3, 2=WAV, 3=Opus
 * @param exporter AudioExporter instance
 * @param outputPath Output path
 * @param filename Output filename
 * @param bitrate Bitrate passed to the exporter
 * @return Result<File> Success returns exported file, failure returns exception
 */
internal fun exportAudio(
    file: File,
    format: AudioExportFormat,
    exporter: AudioExporter,
    outputPath: String?,
    filename: String?,
    bitrate: Int,
): Result<File> {
    // Every exception becomes Result.failure, so this function never throws to its caller.
    return try {
        Logger.i("AudioExporter", "开始导出音频: ${file.name} -> $format")
        
        // Check if input file exists
        if (!file.exists()) {
            // Checked before calling the exporter, so a missing input fails with its full path in
            // the message.
            return Result.failure(Exception("Input file does not exist: ${file.absolutePath}"))
        }
        
        // Execute export
        val outputFile = exporter.export(
            inputFile = file,
            outputPath = outputPath,
            format = format,
            filename = filename,
            bitrate = bitrate,
            callback = null // No callback
        )
        
        // length() is read after export, so the logged size is that of the finished file.
        Logger.i("AudioExporter", "音频导出成功: ${outputFile.absolutePath}, 大小: ${outputFile.length()} bytes")
        Result.success(outputFile)
        
    } catch (e: Exception) {
        Logger.e("AudioExporter", "音频导出失败", e)
        Result.failure(e)
    }
}
