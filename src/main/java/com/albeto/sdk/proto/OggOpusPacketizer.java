/*
 * Strips fixed frame headers from a chunked byte stream and passes on only the payload bytes.
 * receiveVoiceData appends each chunk to one reusable buffer and drops what it holds when a chunk
 * does not continue where the last one ended. It skips the leading startOffset bytes of a stream
 * read from 0, keeps payloadSize bytes of every whole packet and leaves the remainder for the next
 * call. flush emits a short final tail whose length hasCompleteTail recognises, and finish drops
 * the buffer and callbacks and notifies finishCallback once.
 */
package com.albeto.sdk.proto;

import java.nio.ByteBuffer;

public class OggOpusPacketizer implements CodecStream<byte[], byte[]> {
    public final int channels;
    public final int channelStride;
    public final int headerSize = 108;
    public final int packetSize;
    public final int payloadSize;
    public final String tag = "ogg2opus";
    public ByteBuffer buffer = null;

    public int frameHeaderSize;
    public int startOffset = 512;
    public StreamCallbacks.ErrorCallback errorCallback;
    public StreamCallbacks.FinishCallback finishCallback;
    public VoiceDataListener<byte[]> voiceCallback;
    public VoiceDataListener<byte[]> originalCallback;

    // Tracking
    public long firstDataStart = -1;
    public long lastDataStart = 0;

    /**
     * With 2 channels a packet is 32 + 800 = 832 bytes; with 4 channels it is 43 + 2560 = 2603.
     */
    public OggOpusPacketizer(int channelCount) {
        channels = channelCount;
        channelStride = channelCount * 80;

        if (channelCount > 2) {
            startOffset = 847;
            frameHeaderSize = 43;  // 43-byte frame header for more than 2 channels
            payloadSize = channelCount * 640;
        } else {
            startOffset = 512;
            frameHeaderSize = 32;  // 32-byte frame header for 1 or 2 channels
            payloadSize = channelCount * 400;
        }

        packetSize = frameHeaderSize + payloadSize;
        BleLogger.info(tag, "Channel:" + channelCount);
    }
    @Override
    public int getCommandId() {
        return channels;
    }

    @Override
    public OggOpusPacketizer setOriginalDataCallBack(VoiceDataListener<byte[]> callback) {
        originalCallback = callback;
        return this;
    }

    @Override
    public OggOpusPacketizer setShortDataCallback(VoiceDataListener<byte[]> callback) {
        voiceCallback = callback;
        return this;
    }

    @Override
    public void finish(int error) {
        originalCallback = null;
        voiceCallback = null;
        if(buffer != null) {
            buffer.clear();
            buffer = null;
        }
        if(finishCallback != null) {
            finishCallback.finish(error);
        }
        finishCallback = null;
    }

    @Override
    public void flush() {
        if(hasCompleteTail()) {
            flushTail();
        }
    }

    private void flushTail() {
        BleLogger.info(tag, "尾包处理");
        // The tail is the largest multiple of channelStride ending at position: with 2 channels,
        // position 188 gives newStart 28 and a 160-byte tail.
        int newStart = buffer.position() % channelStride;
        byte[] tail = new byte[buffer.position() - newStart];
        buffer.flip();
        buffer.position(newStart);
        buffer.get(tail);
        
        // Packet index of the last received data
        int start = (int) ((lastDataStart - startOffset) / packetSize);
        
        if (voiceCallback != null) {
            // The tail is placed one packet past the last full packet, counted in payload bytes.
            voiceCallback.receiveVoiceData(tail, (long) (start+1)*payloadSize);
        }
    }

    @Override
    public boolean hasCompleteTail() {
        // Nothing is buffered before the first chunk or after finish
        if (buffer == null) {
            return false;
        }
        // A complete tail leaves the buffer at one of these fixed lengths
        if (channels == 4) {
            for (int i = 1; i < 8; i++) {
                // With 4 channels, i runs from 1 to 7 and each stride adds two bytes; otherwise i
                // runs from 1 to 4 with one byte per stride, so 2 channels match 188, 349, 510 and
                // 671.
                if (buffer.position() == (channelStride * i) + 27 + (i*2)) {
                    return true;
                }
            }
        } else {
            for (int i = 1; i < 5; i++) {
                if (buffer.position() == (channelStride * i) + 27 + i) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public OggOpusPacketizer setErrorCallback(StreamCallbacks.ErrorCallback callback) {
        errorCallback = callback;
        return this;
    }

    @Override
    public void receiveVoiceData(byte[] data, long dataStart) {
        int dataLength = data.length;
        // Without voiceCallback nothing is buffered, so every call after finish does nothing.
        if(voiceCallback==null || dataLength==0){
            return;
        }

        // Original data capture
        if (originalCallback != null ) {
            originalCallback.receiveVoiceData(data,dataStart);
        }

        // A chunk that does not start at the previous chunk's end drops the bytes buffered so far
        // rather than joining them.
        if(lastDataStart != dataStart && buffer != null){
            buffer.clear();
        }

        if(firstDataStart==-1) {
            firstDataStart = dataStart;
        }

        lastDataStart = data.length + dataStart;
        BleLogger.info(tag, "receive dataLen:" + data.length + ", start:"+dataStart+", lastDataStart:"+lastDataStart);

        if (buffer == null) {
            // Sized once, for the header plus two packets or the first chunk if that is larger. A
            // later chunk that does not fit is not written and raises DATA_ERROR_BUFFER.
            buffer = ByteBuffer.allocate(Math.max(dataLength, startOffset + (packetSize * 2)));
        }
        try {
            buffer.put(data);
        } catch (Exception e) {
            BleLogger.warn(tag, e, "ByteBuffer put error");
            if (errorCallback != null) {
                errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
            }
        }

        int dataLen = buffer.position();
        // Counts whole packets between startOffset and the chunk's end: with 2 channels, a chunk
        // ending at 2000 gives (2000 - 512) / 832 = 1.
        int startSkip = (dataStart+dataLength) > startOffset? (int) ((dataStart+dataLength - startOffset) / packetSize) : 0;
        if (dataLen < packetSize + (startSkip==0? startOffset : 0)) {
            BleLogger.debug(tag,"dataLength:" + dataLen + " add Temp");
            return;
        }

        buffer.flip();

        // Leaves the header out of the count: 2000 bytes buffered from 0 leave 1488, which is one
        // packet plus 656 spare bytes.
        if(firstDataStart==0){
            dataLen-=startOffset;
        }

        int dataLoss = dataLen%packetSize;
        BleLogger.info(tag,"dataLen:" + dataLen + ",dataLossLen:" + dataLoss);

        ByteBuffer tempbuffer = ByteBuffer.allocate(dataLen - dataLoss);

        // On the first cut, reading starts past the rest of the header, and pinning firstDataStart
        // to startOffset makes later calls read from position 0.
        if(firstDataStart<=startOffset) {
            buffer.position(startOffset-(int) firstDataStart);
            firstDataStart=startOffset;
        }

        int posOffset = (int) firstDataStart-startOffset;
        int offset = posOffset%packetSize;
        // A stream that starts mid-packet skips to the next packet boundary once, because
        // firstDataStart moves to that boundary.
        if(offset!=0) {
            buffer.position(packetSize-offset);
            firstDataStart=firstDataStart + packetSize-offset;
        }

        while (buffer.remaining() >= packetSize) {
            byte[] payload = new byte[payloadSize];
            buffer.position(buffer.position() + frameHeaderSize);
            buffer.get(payload);
            try {
                tempbuffer.put(payload);
            } catch (Exception e) {
                BleLogger.warn(tag, e,"middleBuffer put error position:" + tempbuffer.position() + ",limit:" + tempbuffer.limit());
                if (errorCallback != null) {
                    errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
                }
            }
        }
        // Moves the unread bytes, fewer than one packet, to the front so the next chunk appends
        // after them.
        buffer.compact();

        tempbuffer.flip();
        byte[] output = new byte[tempbuffer.limit()];
        tempbuffer.get(output);
        // The output holds only payload, so its position counts payload bytes.
        voiceCallback.receiveVoiceData(output, (long) startSkip*payloadSize);
    }

    @Override
    public OggOpusPacketizer setFinishCallBack(StreamCallbacks.FinishCallback callback) {
        finishCallback = callback;
        return this;
    }
}
