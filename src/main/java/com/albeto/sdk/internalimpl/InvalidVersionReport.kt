/*
 * Reports a failed install to the callback with a fixed message saying the firmware version format
 * is invalid.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

internal class InvalidVersionReport(private val callback: FirmwareUpdateCallback) {
    fun execute() {
        val errorMsg = "Invalid firmware version format"
        callback.onInstallComplete(FirmwareInstallResult(false, errorMsg))
    }

}
