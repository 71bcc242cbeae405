/*
 * Reports a failed install with a fixed message saying the BLE SDK is not initialized, without any
 * device call.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

internal class SdkNotInitializedReport(
    private val callback: FirmwareUpdateCallback
) {
    /**
     * Always fails the install because the BLE SDK is not initialized.
     */
    suspend fun execute() {
        callback.onInstallComplete(
            FirmwareInstallResult(
                success = false,
                error = "BLE SDK is not initialized"
            )
        )
    }
}
