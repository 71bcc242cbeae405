package com.albeto.sdk.internalimpl;

import com.albeto.sdk.proto.ProtocolConstants;

import sdk.ble.util.SimpleFirmwareTransfer;

/**
 * User interrupt handling task
 *
 * Function: Notify the listener that the push was interrupted by the user
 *
 */
public final class UserInterruptTask implements Runnable {
    public final SimpleFirmwareTransfer simpleFirmwareTransfer;

    public UserInterruptTask(SimpleFirmwareTransfer simpleFirmwareTransfer) {
        this.simpleFirmwareTransfer = simpleFirmwareTransfer;
    }

    @Override
    public final void run() {
        // Calls the listener directly with the user-interrupt code, unlike DeviceUpgradeFailTask,
        // which goes through the transfer.
        simpleFirmwareTransfer.otaCallback.otaPushError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
    }
}
