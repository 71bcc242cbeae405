/*
 * Holds the mutable state of one file received over Wi-Fi: the target file, byte counts, open
 * streams, the continuation awaiting the result and the figures used for transfer speed.
 */
package com.albeto.sdk.internalimpl

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.Continuation
import sdk.ble.wifi.WifiFileInfo

internal data class FileTransferContext(
    val fileInfo: WifiFileInfo,
    val outputFile: File,
    var totalSize: Long,
    var bytesReceived: Long,
    var outputStream: BufferedOutputStream?,
    var isCompleted: Boolean,
    var completionContinuation: Continuation<Result<File>>?,
    var writeBuffer: ByteArrayOutputStream?,
    var lastProgressTime: Long,
    var lastProgressBytes: Long,
    var currentSpeed: Float,
) {
    /**
     * Closes all active streams associated with this context to free resources.
     */
    fun closeStreams() {
        // Each stream is closed and then set to null, so a second call does nothing and other code
        // can test for null to see that the streams are gone.
        writeBuffer?.close()
        writeBuffer = null
        outputStream?.close()
        outputStream = null

    }

    override fun toString(): String {
        return "FileTransferContext(fileInfo=$fileInfo, outputFile=$outputFile, totalSize=$totalSize, " +
            "bytesReceived=$bytesReceived, outputStream=$outputStream, isCompleted=$isCompleted, " +
            "completionContinuation=$completionContinuation, writeBuffer=$writeBuffer, " +
            "lastProgressTime=$lastProgressTime, lastProgressBytes=$lastProgressBytes, currentSpeed=$currentSpeed)"
    }
}
