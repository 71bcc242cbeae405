package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

private fun reportInstallFailure(
    callback: FirmwareUpdateCallback,
    exception: Exception
) {
    // Exceptions without a message are reported as "Installation failed".
    callback.onInstallComplete(
        FirmwareInstallResult(
            success = false,
            errorMessage = exception.message ?: "Installation failed"
        )
    )
}
