package com.albeto.sdk.internalimpl;

import com.albeto.sdk.proto.ProtocolConstants;
import sdk.ble.util.SimpleFirmwareTransfer;
import sdk.util.Logger;

/**
 * Wait for device upgrade result timeout task
 *
 * Function: if the transfer is still waiting for the upgrade result when this runs, logs the timeout and reports failure
 *
 * Timeout behavior: Notify upper layer of upgrade failure, error code: UPGRADE_COMPLETE_FAILED(255)
 *
 */
public final class UpgradeTimeoutTask implements Runnable {
    public final SimpleFirmwareTransfer simpleFirmwareTransfer;

    public UpgradeTimeoutTask(SimpleFirmwareTransfer simpleFirmwareTransfer) {
        this.simpleFirmwareTransfer = simpleFirmwareTransfer;
    }

    @Override
    public final void run() {
        // Does nothing once the transfer is no longer waiting for a result, so a timeout that runs
        // late reports nothing.
        if (simpleFirmwareTransfer.awaitingUpgradeResult) {
            Logger.e("SimpleFirmwareTransfer", "【阶段4-超时】30秒内未收到升级结果", new Object[0]);
            // The progress report carries the failure code 255 in its message text; the failure
            // itself reaches the caller as an upgrade error, as a failed upgrade result does.
            simpleFirmwareTransfer.awaitingUpgradeResult = false;
            simpleFirmwareTransfer.reportProgress(100, "UPGRADE_COMPLETE_FAILED:255:Timed out waiting for the device upgrade result");
            simpleFirmwareTransfer.reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }
}
