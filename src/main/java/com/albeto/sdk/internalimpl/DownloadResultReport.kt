/*
 * Logs a firmware download outcome, with the file size on success or the error otherwise, then
 * passes the same result on to the callback.
 */
package com.albeto.sdk.internalimpl

import android.util.Log

import java.io.File

import sdk.firmware.FirmwareDownloadResult
import sdk.firmware.FirmwareUpdateCallback

internal fun reportDownloadResult(
    result: FirmwareDownloadResult,
    file: File,
    callback: FirmwareUpdateCallback
) {
    if (result.success) {
        Log.i(
            "FirmwareUpdateManager",
            "\u3010\u9636\u6bb51-\u5b8c\u6210\u3011\u56fa\u4ef6\u4e0b\u8f7d\u6210\u529f, \u6587\u4ef6\u5927\u5c0f: ${file.length()} bytes"
        )
    } else {
        Log.e("FirmwareUpdateManager", "\u3010\u9636\u6bb51-\u5931\u8d25\u3011\u56fa\u4ef6\u4e0b\u8f7d\u5931\u8d25: ${result.error}")
    }
    // This runs after logging on both branches, so the callback receives every result, successful
    // or not.
    callback.onDownloadComplete(result)
}
