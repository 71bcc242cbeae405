package com.albeto.sdk.internalimpl;

import com.albeto.sdk.proto.ProtocolConstants;

import sdk.ble.util.SimpleFirmwareTransfer;

/**
 * Reports a device upgrade failure to the transfer.
 */
public final class DeviceUpgradeFailTask implements Runnable {
    public final SimpleFirmwareTransfer simpleFirmwareTransfer;

    public DeviceUpgradeFailTask(SimpleFirmwareTransfer simpleFirmwareTransfer) {
        this.simpleFirmwareTransfer = simpleFirmwareTransfer;
    }

    @Override
    public final void run() {
        // Goes through the transfer's reportError instead of calling the listener directly, as
        // UserInterruptTask does.
        simpleFirmwareTransfer.reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
    }
}
