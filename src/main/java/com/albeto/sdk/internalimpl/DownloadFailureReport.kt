/*
 * Turns an exception into a failed download result for the callback, using default text when the
 * exception has no message.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareDownloadResult
import sdk.firmware.FirmwareUpdateCallback

internal fun reportDownloadFailure(
    callback: FirmwareUpdateCallback,
    exception: Exception
) {
    callback.onDownloadComplete(
        FirmwareDownloadResult(
            success = false,
            error = exception.message ?: "Download failed"
        )
    )
}
