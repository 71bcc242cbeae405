/*
 * Wraps an exception as a failed install result for the callback, using default text when the
 * exception has no message.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

internal fun reportInstallFailure(
    callback: FirmwareUpdateCallback,
    exception: Exception
) {
    callback.onInstallComplete(
        FirmwareInstallResult(
            success = false,
            error = exception.message ?: "Installation failed"
        )
    )
}
