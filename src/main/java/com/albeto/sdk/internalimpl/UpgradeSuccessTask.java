/*
 * A Runnable that calls reportFinish on a SimpleFirmwareTransfer, so the call can run later on
 * whatever thread executes it.
 */
package com.albeto.sdk.internalimpl;

import sdk.ble.util.SimpleFirmwareTransfer;

/**
 * Reports the device's successful upgrade as the end of the transfer.
 */
public final class UpgradeSuccessTask implements Runnable {
    public final SimpleFirmwareTransfer simpleFirmwareTransfer;

    public UpgradeSuccessTask(SimpleFirmwareTransfer simpleFirmwareTransfer) {
        this.simpleFirmwareTransfer = simpleFirmwareTransfer;
    }

    @Override
    public final void run() {
        simpleFirmwareTransfer.reportFinish();
    }
}
