/*
 * Carries a speed and progress snapshot to the transfer's OTA callback, delivered on whatever
 * thread runs this task.
 */
package com.albeto.sdk.internalimpl;

import sdk.ble.util.SimpleFirmwareTransfer;

/**
 * 将传输速度与进度回调给监听器的任务。
 */
public final class SpeedProgressTask implements Runnable {
    public final SimpleFirmwareTransfer simpleFirmwareTransfer;
    public final double speed;
    public final double progress;

    public SpeedProgressTask(SimpleFirmwareTransfer simpleFirmwareTransfer, double speed, double progress) {
        this.simpleFirmwareTransfer = simpleFirmwareTransfer;
        this.speed = speed;
        this.progress = progress;
    }

    @Override
    public final void run() {
        // Uses the values captured at construction, not any newer ones reached before the task
        // runs.
        simpleFirmwareTransfer.otaCallback.otaPushSpeed(speed, progress);
    }
}
