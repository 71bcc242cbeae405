package com.albeto.sdk.internalimpl;

import sdk.ble.util.SimpleFirmwareTransfer;

/**
 * 在任务线程上启动固件传输的任务。
 */
public final class TransferStarter implements Runnable {
    public final SimpleFirmwareTransfer simpleFirmwareTransfer;

    public TransferStarter(SimpleFirmwareTransfer simpleFirmwareTransfer) {
        this.simpleFirmwareTransfer = simpleFirmwareTransfer;
    }

    @Override
    public final void run() {
        // The whole transfer runs synchronously on whatever thread executes this task.
        simpleFirmwareTransfer.runTransfer();
    }

  }
