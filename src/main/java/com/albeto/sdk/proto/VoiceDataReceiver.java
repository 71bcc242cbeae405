/*
 * Passes voice buffers straight to the data callback and reports the end of the stream once.
 * finish clears the data callback first, so buffers that arrive afterwards are dropped. It then
 * calls and clears the finish callback, so a repeated finish does nothing.
 */
package com.albeto.sdk.proto;

public class VoiceDataReceiver implements StreamBuffer<byte[]> {
    /**
     * original data callback
     */
    public VoiceDataListener<byte[]> callback;

    public StreamCallbacks.FinishCallback finishCallback;


    @Override
    public boolean hasCompleteTail() {
        // Always false, since no data is held here; flush likewise has nothing to emit.
        return false;
    }

    @Override
    public void receiveVoiceData(byte[] buffers, long timestamp) {
        if (callback != null) {
            if (buffers != null && buffers.length != 0) {
                callback.receiveVoiceData(buffers, timestamp);
            }
        }
    }

    @Override
    public void finish(int reason) {
        callback = null;

        if (finishCallback != null) {
            finishCallback.finish(reason);
        }
        finishCallback = null;
    }


    @Override
    public void flush() {
    }

    @Override
    public VoiceDataReceiver setOriginalDataCallBack(VoiceDataListener<byte[]> listener) {
        this.callback = listener;
        return this;
    }

    @Override
    public VoiceDataReceiver setFinishCallBack(StreamCallbacks.FinishCallback callback) {
        finishCallback = callback;
        return this;
    }
}
