/*
 * Turns a stream of WAV file bytes into 16-bit PCM frames. receiveVoiceData buffers incoming
 * chunks keyed by their byte offset, skips a 512-byte header and aligns to frame boundaries. It
 * then hands the newest complete frame, with a sample position, to the short-data listener, after
 * passing each raw chunk to the original-data listener. Listeners are registered through the
 * chained setters before data is fed, and finish drops the buffer and listeners and then signals
 * the finish listener.
 */
package com.albeto.sdk.proto;

import java.nio.ByteBuffer;

/**
 * wav to pcm
 */
public class Wav2PcmConverter implements CodecStream<byte[], short[]> {
    public final String TAG = "wav2pcm";

    /**
     * 原始数据的fifo
     */
    public ByteBuffer buffer = null;
    public final int channels;
    public final int sampleRate;
    public final boolean downmix;

    /**
     * startTime is the aligned file offset where framing begins, -1 until the first chunk arrives;
     * endTime is the offset just past the latest chunk.
     */
    public long endTime = 0;
    public long startTime = -1;
    /**
     * Bytes treated as the file header and never emitted; frame and sample positions are counted
     * from the end of this header.
     */
    public final int headerSize = 512;

    public int frameBytes;
    
    @Override
    public void flush() {
        
    }
    
    @Override
    public boolean hasCompleteTail() {
        return false;
    }
    
    @Override
    public int getCommandId() {
        return channels;
    }
    
    @Override
    public void finish(int taskId) {
        // The listeners are dropped before the finish callback runs, so no data callbacks arrive
        // during or after it.
        originalDataCallBack = null;
        dataCallBack = null;
        if (null != buffer) {
            buffer.clear();
            buffer = null;
        }

        if (finishCallBack != null) {
            finishCallBack.finish(taskId);
        }
        finishCallBack = null;
    }
    
    public StreamCallbacks.ErrorCallback errorCallBack;
    public StreamCallbacks.FinishCallback finishCallBack;
    public VoiceDataListener<short[]> dataCallBack;
    public VoiceDataListener<byte[]> originalDataCallBack;
    
    @Override
    public Wav2PcmConverter setErrorCallback(StreamCallbacks.ErrorCallback listener) {
        this.errorCallBack = listener;
        return this;
    }
    
    @Override
    public Wav2PcmConverter setShortDataCallback(VoiceDataListener<short[]> listener) {
        this.dataCallBack = listener;
        return this;
    }
    
    @Override
    public Wav2PcmConverter setOriginalDataCallBack(VoiceDataListener<byte[]> listener) {
        this.originalDataCallBack = listener;
        return this;
    }
    
    @Override
    public Wav2PcmConverter setFinishCallBack(StreamCallbacks.FinishCallback listener) {
        this.finishCallBack = listener;
        return this;
    }
    
    public Wav2PcmConverter(int channels, int sampleRate, boolean downmix) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.downmix = downmix;
        // One frame is 20 ms: 640 bytes are 320 mono 16-bit samples at 16 kHz, scaled by the
        // channel count and the sample-rate ratio, so two channels at 48 kHz give 2·640·3 = 3840
        // bytes.
        frameBytes = channels * 640 * (sampleRate / 16000);
        BleLogger.info(TAG, "channel:" + channels + ", frameRate:" + sampleRate);
    }
    
    public Wav2PcmConverter(boolean downmix) {
        this(2, 48000, downmix);
    }

    /**
     * 接收上位机数据
     *
     * @param data    未经解析后的数据
     * @param session 数据的起始偏移
     */
    @Override
    public void receiveVoiceData(byte[] data, long session) {
        if (null == data || data.length == 0) {
            return;
        }

        if (null != originalDataCallBack) {
            originalDataCallBack.receiveVoiceData(data, session);
        }
        if (null == dataCallBack) {
            return;
        }
        if (startTime == -1) {
            startTime = session;
        }
        endTime = session + data.length;
        if (null == buffer) {
            // The buffer holds at least two frames. A chunk that does not fit in the remaining
            // space throws, is reported as DATA_ERROR_BUFFER and dropped, and processing goes on
            // with what is already buffered.
            buffer = ByteBuffer.allocate(Math.max(data.length, frameBytes * 2));
        }
        
        try {
            buffer.put(data);
        } catch (Exception e) {
            BleLogger.warn(TAG, e, "ByteBuffer put error");
            if (null != errorCallBack) {
                errorCallBack.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
            }
        }
        int frameRemainBytes = buffer.position();
        if (frameRemainBytes < frameBytes) {
            return;
        }
        // A stream starting at offset 0 waits until the header plus one frame is buffered, so the
        // header skip below stays in bounds.
        if (startTime == 0 && frameRemainBytes < headerSize + frameBytes) {
            return;
        }
        buffer.flip();

        // When the first chunk starts inside the header, the read position skips the rest of the
        // header; e.g. a startTime of 0 skips 512 bytes.
        if (startTime <= headerSize) {
            buffer.position(headerSize - (int) startTime);
            startTime = headerSize;
        }

        int processLength = (int) (startTime - headerSize);
        
        //开始后，处理未对齐数据
        int poolStartRemainder = processLength % frameBytes;
        if (poolStartRemainder != 0) {
            buffer.position(frameBytes - poolStartRemainder);
            startTime = startTime + (frameBytes - poolStartRemainder);
        }

        
        byte[] tmpFrame = new byte[frameBytes];
        final int frameScale = frameBytes / 640;
        // 读取到最后一个完整帧
        while (buffer.remaining() >= frameBytes) {
            buffer.get(tmpFrame);
        }
        buffer.compact();

        // This is the index of the last complete frame after the header, multiplied by 320 samples
        // per frame at 16 kHz; e.g. an endTime of 512 + 3·3840 gives frame 2 and position 640.
        long off = (endTime - headerSize) / frameBytes - 1;
        long timeOff = off * 320;

        //回调
        if (null != dataCallBack) {
            if (downmix) {
                // One 16-bit sample of the first channel per 16 kHz sample
                byte[] byte1 = new byte[640];
                // With 2 channels at 48 kHz frameScale is 6, so from every 12 bytes one 2-byte
                // sample is copied to byte1[i/6]; i=12 lands at index 2, giving 320 samples in 640
                // bytes.
                for (int i = 0; i < frameBytes; i += frameScale * 2) {
                    byte1[i / frameScale] = tmpFrame[i];
                    byte1[i / frameScale + 1] = tmpFrame[i + 1];
                }
                dataCallBack.receiveVoiceData(ByteUtils.bytesToShorts(byte1), timeOff);
            } else {
                // Without downmix the whole interleaved frame is passed on, and the position is
                // scaled by frameScale to match.
                dataCallBack.receiveVoiceData(ByteUtils.bytesToShorts(tmpFrame), timeOff * frameScale);
            }


        }

    }

}
