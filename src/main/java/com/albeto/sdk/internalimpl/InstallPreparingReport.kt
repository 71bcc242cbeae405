/*
 * Tells a firmware update callback that installation is being prepared.
 */
package com.albeto.sdk.internalimpl

import sdk.firmware.FirmwareUpdateCallback
import sdk.firmware.UpdateProgress

/**
 * 通知回调：开始准备安装固件
 */
suspend fun reportInstallPreparing(callback: FirmwareUpdateCallback) {
    // Reports progress 0 with a preparing message and an empty string as the third argument.
    callback.onInstallProgress(UpdateProgress(0, "Preparing to install...", ""))
}
