/*
 * Collects the callback interfaces used to hand results back to callers: plain values, success
 * flags, parsed binary responses (BaseRsp), JSON-bearing packages (BaseRspPkg), OTA push progress
 * and errors, and a final OTA transfer status.
 */
package com.albeto.sdk.proto;

public interface Callbacks {
    interface ValueCallback<T> {
        void onValue(T value);
    }

    interface BoolCallback {
        void onCallback(boolean success);
    }

    interface ResponseCallback<M extends BaseRsp> {
        void onCallback(M response);
    }

    interface MessageCallback<M extends BaseRspPkg> {
        void onMessage(M response);
    }

    interface OtaCallback {
        void otaPushError(ProtocolConstants.OtaPushError error);
        void otaPushProgress(double progress);
        /**
         * Reports speed together with the progress value at that moment.
         */
        void otaPushSpeed(double speed, double progress);
        void otaPushFinish();
    }

    interface ProgressCallback {
        void otaPushProgress(double progress);
    }
    interface ResultCallback {
        void onResult(ProtocolConstants.OtaTransferStatus status);
    }
}
