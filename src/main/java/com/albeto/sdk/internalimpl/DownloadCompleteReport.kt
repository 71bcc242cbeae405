/*
 * Tells the callback that a download has finished: first a progress update at 100 with an empty
 * version, then a result marked successful and MD5-valid for the given file.
 */
package com.albeto.sdk.internalimpl

import java.io.File
import sdk.firmware.FirmwareDownloadResult
import sdk.firmware.FirmwareUpdateCallback
import sdk.firmware.UpdateProgress

internal class DownloadCompleteReport(
    private val callback: FirmwareUpdateCallback,
    private val file: File
) {
    /**
     * No hashing or existence check happens here; md5Valid is set to true without looking at the
     * file.
     */
    suspend fun execute() {
        // Progress is reported at 100 before the completion callback, so listeners see a full bar
        // first.
        callback.onDownloadProgress(
            UpdateProgress(
                progress = 100,
                message = "Download complete",
                version = ""
            )
        )
        // Always reports success and verified for the given file.
        callback.onDownloadComplete(
            FirmwareDownloadResult(
                success = true,
                file = file,
                md5Valid = true
            )
        )
    }
}
