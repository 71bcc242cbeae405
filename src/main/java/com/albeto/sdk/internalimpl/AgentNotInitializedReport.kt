/*
 * Reports a failed install to the callback with a fixed message saying the BLE agent is not
 * initialized.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

internal class AgentNotInitializedReport(private val callback: FirmwareUpdateCallback) {
    fun execute() {
        val errorMsg = "BLE agent is not initialized"
        callback.onInstallComplete(FirmwareInstallResult(false, errorMsg))
    }


}
