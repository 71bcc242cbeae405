/*
 * Sends a successful install result with no error message to the callback when installSuccess is
 * true.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareInstallResult
import sdk.firmware.FirmwareUpdateCallback

/**
 * 上报安装结果（仅在安装成功时回调）
 */
suspend fun reportInstallResult(
    installSuccess: Boolean,
    callback: FirmwareUpdateCallback,
) {
    // A false installSuccess sends nothing to the callback.
    if (installSuccess) {
        callback.onInstallComplete(FirmwareInstallResult(true, null))
    }
}
