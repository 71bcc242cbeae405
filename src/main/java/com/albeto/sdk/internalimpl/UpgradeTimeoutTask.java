package com.albeto.sdk.internalimpl;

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
            // Passes 100 as the result code; the failure code 255 appears only inside the message
            // text.
            simpleFirmwareTransfer.reportProgress(100, "UPGRADE_COMPLETE_FAILED:255:Timed out waiting for the device upgrade result");
        }
    }
}
