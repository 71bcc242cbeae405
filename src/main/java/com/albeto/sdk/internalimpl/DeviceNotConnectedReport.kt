/*
 * Sends the callback a failed install result with a fixed not-connected message; it never touches
 * the device or starts a transfer.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

/**
 * Always reports a failed install because the device is not connected.
 */
internal class DeviceNotConnectedReport(
    private val callback: FirmwareUpdateCallback
) {
    suspend fun execute() {
        callback.onInstallComplete(
            FirmwareInstallResult(
                success = false,
                error = "Device is not connected; connect the device first"
            )
        )
    }
}
