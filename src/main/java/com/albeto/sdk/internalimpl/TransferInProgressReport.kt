/*
 * Rejects an install request with a failed result while another transfer is running; it checks no
 * transfer state itself and only sends the fixed failure to the callback.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

internal class TransferInProgressReport(
    private val callback: FirmwareUpdateCallback
) {
    /**
     * Only reports failure here, without starting a second transfer.
     */
    suspend fun execute() {
        callback.onInstallComplete(
            FirmwareInstallResult(
                success = false,
                error = "A firmware transfer is already in progress; wait for it to finish"
            )
        )
    }
}
