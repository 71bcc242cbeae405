/*
 * Wraps an export callback so that only the final outcome of transcoding reaches it: completion
 * and errors are relayed unchanged, while progress reports stop here.
 */
package sdk

import java.io.File

import sdk.audio.AudioExporter

/**
 * Callback wrapper for transcoding stage
 */
internal class TranscodeStageCallback(private val callback: AudioExporter.ExportCallback) :
    AudioExporter.ExportCallback {

    override fun onProgress(progress: Int, message: String) {
        // Progress is not forwarded
    }

    override fun onComplete(outputFile: File) {
        callback.onComplete(outputFile)
    }

    override fun onError(error: String) {
        callback.onError(error)
    }
}
