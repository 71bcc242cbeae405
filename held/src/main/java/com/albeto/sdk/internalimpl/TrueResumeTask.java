package com.albeto.sdk.internalimpl;

import sdk.firmware.FirmwareUpdateManager$installFirmware$1$firmwareTransferCompleted$1$safeContinuation$1;

/**
 * Resumes the waiting firmware transfer continuation with true.
 */
public final class TrueResumeTask implements Runnable {
    public final FirmwareUpdateManager$installFirmware$1$firmwareTransferCompleted$1$safeContinuation$1 continuation;

    @Override
    public final void run() {
        // Resumes with true; FalseResumeTask and FalseResumeRunnable resume the same continuation
        // type with false.
        continuation.resume(true);
    }

    public TrueResumeTask(FirmwareUpdateManager$installFirmware$1$firmwareTransferCompleted$1$safeContinuation$1 continuation) {
        this.continuation = continuation;
    }
}
