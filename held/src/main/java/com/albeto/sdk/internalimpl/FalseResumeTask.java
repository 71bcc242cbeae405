package com.albeto.sdk.internalimpl;

import sdk.firmware.FirmwareUpdateManager$installFirmware$1$firmwareTransferCompleted$1$safeContinuation$1;

/**
 * Resumes the waiting firmware transfer continuation with false.
 */
public final class FalseResumeTask implements Runnable {
    public final FirmwareUpdateManager$installFirmware$1$firmwareTransferCompleted$1$safeContinuation$1 continuation;

    @Override
    public final void run() {
        // Same effect as FalseResumeRunnable; TrueResumeTask resumes the same continuation type
        // with true.
        continuation.resume(false);
    }

    public FalseResumeTask(FirmwareUpdateManager$installFirmware$1$firmwareTransferCompleted$1$safeContinuation$1 continuation) {
        this.continuation = continuation;
    }
}
