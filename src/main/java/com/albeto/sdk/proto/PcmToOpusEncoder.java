/*
 * Encodes 16-bit PCM into Opus frames of 320 samples per channel and passes the bytes to
 * opusDataCallback, optionally echoing the raw PCM to originalDataCallback. receiveVoiceData takes
 * one of two paths: chunks smaller than a frame that divide it evenly are collected in
 * pendingBuffer until a frame is full, while anything else must be a whole number of frames and is
 * encoded frame by frame into one output array. finish drops the callbacks, releases the encoder
 * and reports completion, so data that arrives afterwards is ignored.
 */
package com.albeto.sdk.proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * 编码器
 */
public class PcmToOpusEncoder implements CodecStream<short[], byte[]> {
    public final OpusEncoder encoder;

    // 声道数
    public final int channelCount;

    public final String TAG = "pcm2opus";

    // 每帧采样数
    public final int frameSize;

    // 缓存区满需要发送
    public ShortBuffer pendingBuffer = null;

    public StreamCallbacks.FinishCallback finishCallback;
    public StreamCallbacks.ErrorCallback errorCallback;

    public VoiceDataListener<short[]> originalDataCallback;
    public VoiceDataListener<byte[]> opusDataCallback;

    public PcmToOpusEncoder(int channel) {
        channelCount = channel;
        // Samples per encoded frame across all channels: with two channels each frame is 640
        // shorts.
        frameSize = channel * 320;
        encoder = OpusEncoder.ofChannels(channel);
        BleLogger.info(TAG, "Channel:" + channel);
    }

    @Override
    public PcmToOpusEncoder setOriginalDataCallBack(VoiceDataListener<short[]> original) {
        this.originalDataCallback = original;
        return this;
    }


    /**
     * Reports the channel count as the command id.
     */
    @Override
    public int getCommandId() {
        return channelCount;
    }

    @Override
    public boolean hasCompleteTail() {
        return false;
    }

    @Override
    public PcmToOpusEncoder setShortDataCallback(VoiceDataListener<byte[]> opusDataCallback) {
        this.opusDataCallback = opusDataCallback;
        return this;
    }

    @Override
    public void flush() {

    }

    @Override
    public void finish(int protocolType) {
        // Callbacks are dropped first so no data is passed on mid-teardown; a half-filled
        // pendingBuffer is discarded, not encoded, and finishCallback is cleared after firing, so
        // it runs at most once per callback set.
        originalDataCallback = null;
        opusDataCallback = null;
        // 转换编码结束
        encoder.release();
        if (pendingBuffer != null) {
            ((Buffer) pendingBuffer).clear();
            pendingBuffer = null;
        }
        if (finishCallback != null) {
            finishCallback.finish(protocolType);
        }
        finishCallback = null;
    }

    @Override
    public PcmToOpusEncoder setFinishCallBack(StreamCallbacks.FinishCallback finishCallback) {
        this.finishCallback = finishCallback;
        return this;
    }

    @Override
    public PcmToOpusEncoder setErrorCallback(StreamCallbacks.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    @Override
    public void receiveVoiceData(short[] data, long startTime) {

        // Also the path taken after finish, because finish nulls opusDataCallback.
        if (opusDataCallback == null || data == null || data.length == 0) {
            return;
        }

        // A chunk is buffered only if it is shorter than a frame and divides it: with frameSize
        // 320, chunks of 160 fill a frame in two calls, while a chunk of 100 fails the test (320 %
        // 100 = 20) and reaches the multiple-of-frame check below.
        if (data.length < frameSize && frameSize % data.length == 0) {

            if (originalDataCallback != null) {
                originalDataCallback.receiveVoiceData(data, startTime);
            }
            BleLogger.debug(TAG, "dataLength<" + frameSize + " add Temp");
            if (pendingBuffer == null) {
                pendingBuffer = ShortBuffer.wrap(new short[frameSize]);
            }
            try {
                // put throws when the chunk exceeds the space left; the error goes to
                // errorCallback as DATA_ERROR_BUFFER and that chunk is not stored.
                pendingBuffer.put(data);
            } catch (Exception e) {
                BleLogger.warn(TAG, e, "ByteBuffer put error");
                if (errorCallback != null) {
                    errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
                }
            }

            // Returns until the buffer holds a full frame, so nothing is encoded for a partial
            // frame.
            if (pendingBuffer.position() < frameSize) {
                return;
            }
        }

        // The full backing array is encoded as one frame, and the buffer is dropped so the next
        // small chunk starts a new one.
        if (pendingBuffer != null) {
            byte[] output = null;
            output = encoder.encode(pendingBuffer.array());
            // The Opus callback gets startTime divided by 4 on both paths, while the raw PCM
            // callback gets it unchanged.
            opusDataCallback.receiveVoiceData(output, startTime / 4);
            ((Buffer) pendingBuffer).clear();
            pendingBuffer = null;
        } else {
            // Non-buffered input must hold whole frames: with frameSize 320, 640 samples pass and
            // 500 throw.
            if (data.length % frameSize != 0) {
                throw new RuntimeException("The data length of data must be a multiple of " + frameSize);
            }
            if (originalDataCallback != null) {
                originalDataCallback.receiveVoiceData(data, startTime);
            }
            // The output array is sized at one byte per four input samples, 640 shorts giving 160
            // bytes; an encoded frame that does not fit makes put throw, which is only printed,
            // and the callback always receives the full array however much was filled.
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[data.length / 4]);
            for (int i = 0; i < data.length; i += frameSize) {

                short[] temp = new short[frameSize];

                // Copies one frame into a fresh array, so the encoder sees exactly frameSize
                // samples.
                System.arraycopy(data, i, temp, 0, frameSize);

                byte[] output = encoder.encode(temp);
                try {
                    byteBuffer.put(output);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            opusDataCallback.receiveVoiceData(byteBuffer.array(), startTime / 4);
            ((Buffer) byteBuffer).clear();
        }

    }
}
