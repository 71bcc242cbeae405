/*
 * Cuts a chunked byte stream into pages of bufferThreshold bytes, drops each page's payloadOffset
 * header bytes and decodes the remaining payload with an OpusDecoder. receiveVoiceData buffers and
 * aligns chunks, then sends each batch of raw payload to voiceCallback. It also sends the decoded
 * samples, one decode per channelStride bytes, to pcmCallback. flush decodes a short final tail,
 * and finish releases the decoder, so no decoding may follow it.
 */
package com.albeto.sdk.proto;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class OggPcmDecoder implements TypedStream<byte[], byte[], short[]> {
    public final int channels;
    public final int channelStride;
    public final int headerSize = 108;
    public final int packetSize;
    public final int bufferThreshold;
    public final OpusDecoder decoder;

    // Core state
    public ByteBuffer buffer = null;
    public final String tag = "ogg2pcm";

    // Offsets
    public int frameOffset;
    public int startOffset;
    public int payloadOffset;

    public StreamCallbacks.ErrorCallback errorCallback;
    public StreamCallbacks.FinishCallback finishCallback;
    public VoiceDataListener<byte[]> voiceCallback;
    public VoiceDataListener<byte[]> originalCallback;
    public VoiceDataListener<short[]> pcmCallback;

    // Tracking
    public long firstDataStart = -1;
    public long lastDataStart = 0;

    public OggPcmDecoder(int channelCount) {
        channels = channelCount;
        channelStride = channelCount * 80;
        frameOffset = 18;

        startOffset = 512;
        payloadOffset = 45;

        // packetSize is the payload length and bufferThreshold adds the page header of
        // payloadOffset (27 + 18 segment) bytes. With 2 channels these are 2880 and 2925. Each
        // payload is channelStride * 18 bytes, so it splits into whole frames.
        packetSize = channelCount * 1440;
        bufferThreshold = packetSize + payloadOffset;

        BleLogger.info(tag, "Channel:" + channelCount);

        decoder = OpusDecoder.ofChannels(channelCount);
    }
    @Override
    public int getCommandId() {
        return channels;
    }
    /**
     * Returns payloadOffset (45); the two methods below return frameOffset (18) and startOffset
     * (512) unchanged.
     */
    @Override
    public int getPriority() {
        return payloadOffset;
    }

    @Override
    public int getRetryLimit() {
        return frameOffset;
    }

    @Override
    public int getTimeoutMs() {
        return startOffset;
    }

    @Override
    public OggPcmDecoder setOriginalDataCallBack(VoiceDataListener<byte[]> callback) {
        originalCallback = callback;
        return this;
    }

    @Override
    public TypedStream<byte[], byte[], short[]> setDataCallback(VoiceDataListener<byte[]> callback) {
        voiceCallback = callback;
        return this;
    }

    @Override
    public OggPcmDecoder setShortDataCallback(VoiceDataListener<short[]> callback) {
        pcmCallback = callback;
        return this;
    }

    public final void flushTail() {
        // Takes the largest multiple of channelStride ending at position: with 2 channels,
        // position 188 gives a 160-byte tail read from offset 28, decoded in one call.
        int newStart = buffer.position() % channelStride;
        byte[] tail = new byte[buffer.position() - newStart];
        buffer.flip();
        buffer.position(newStart);
        buffer.get(tail);

        // Packet index of the last received data
        int start = (int) ((lastDataStart - startOffset) / bufferThreshold);

        if (voiceCallback != null) {
            // Positions count whole pages since startOffset; the tail goes one page past the last,
            // in payload bytes.
            voiceCallback.receiveVoiceData(tail, (long) (start + 1) * packetSize);
        }
        if (pcmCallback != null) {
            // Capacity allows four shorts per input byte. A decode result that does not fit raises
            // DATA_ERROR_BUFFER and is dropped, and the loop goes on.
            ShortBuffer resultBuffer = ShortBuffer.allocate(tail.length * 8 / 2);
            for (int i = 0; i < tail.length; i += channelStride) {
                byte[] tail2 = new byte[channelStride];
                System.arraycopy(tail, i, tail2, 0, tail2.length);
                short[] pcm = decoder.decode(tail2);
                try {
                    resultBuffer.put(pcm);
                } catch (Exception e) {
                    BleLogger.warn(tag, e, "resultBuffer put error position:" + resultBuffer.position() + ",limit:" + resultBuffer.limit());
                    if (errorCallback != null) {
                        errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
                    }
                }
            }
            resultBuffer.flip();
            short[] output = new short[resultBuffer.limit()];
            resultBuffer.get(output);
            // The PCM position is four times the byte position, matching the space allotted above.
            pcmCallback.receiveVoiceData(output, ((long) (start + 1) * packetSize * 8L) / 2);
        }
    }

    @Override
    public void finish(int error) {
        originalCallback = null;
        pcmCallback = null;
        // hasCompleteTail reads the buffer without a null check, so flush must come after at least
        // one chunk and before finish.
        decoder.release();
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
        if (finishCallback != null) {
            finishCallback.finish(error);
        }
        finishCallback = null;
    }

    @Override
    public void flush() {
        if (hasCompleteTail()) {
            flushTail();
        }
    }

    @Override
    public boolean hasCompleteTail() {
        // A complete tail leaves the buffer at one of these fixed lengths
        if (channels == 4) {
            for (int i = 1; i < 8; i++) {
                // With 4 channels (stride 320), i runs from 1 to 7 with two bytes per stride;
                // otherwise i runs from 1 to 4 with one byte per stride, so 2 channels match 188,
                // 349, 510 and 671.
                if (buffer.position() == (channelStride * i) + 27 + (i * 2)) {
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
    public OggPcmDecoder setErrorCallback(StreamCallbacks.ErrorCallback callback) {
        errorCallback = callback;
        return this;
    }

    @Override
    public void receiveVoiceData(byte[] data, long dataStart) {
        int dataLength = data.length;
        // Either output callback is enough to process data; with neither, or with an empty chunk,
        // nothing is buffered or forwarded.
        if ((voiceCallback == null && pcmCallback == null) || dataLength == 0) {
            return;
        }

        // Original data capture
        if (originalCallback != null) {
            originalCallback.receiveVoiceData(data, dataStart);
        }

        // A chunk that does not start where the last one ended drops the buffered bytes, so a gap
        // never merges two pages.
        if (lastDataStart != dataStart && buffer != null) {
            buffer.clear();
        }

        // A stream read from offset 0 starts with the startOffset header bytes, which are skipped
        // below.
        if (firstDataStart == -1) {
            firstDataStart = dataStart;
        }

        lastDataStart = data.length + dataStart;
        if (buffer == null) {
            // Sized once, for the header plus two pages (6362 bytes with 2 channels) or the first
            // chunk if that is larger. A later chunk that does not fit is not written and raises
            // DATA_ERROR_BUFFER.
            buffer = ByteBuffer.allocate(Math.max(dataLength, startOffset + (bufferThreshold * 2)));
        }

        try {
            buffer.put(data);
        } catch (Exception e) {
            BleLogger.info(tag, e, "ByteBuffer put error");
            if (errorCallback != null) {
                errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
            }
        }

        int dataLen = buffer.position();
        // With 2 channels, an end offset of 6464 gives (6464 - 512) / 2925 = 2.
        int startSkip = (dataStart + dataLength) > startOffset ? (int) ((dataStart + dataLength - startOffset) / bufferThreshold) : 0;
        // Wait for a full packet, plus startOffset bytes while still in the first packet. With 2
        // channels that first wait is 3437 bytes.
        if (dataLen < bufferThreshold + (startSkip == 0 ? startOffset : 0) && dataLen != bufferThreshold) {
            // A buffer of exactly bufferThreshold bytes does not return here, even during the
            // first page.
            return;
        }

        try {
            buffer.flip();

            // Only a stream begun at 0 holds the header, so only then is the header left out of
            // the count.
            if (firstDataStart == 0) {
                dataLen -= startOffset;
            }

            // With 2 channels, 6464 bytes buffered from 0 become 5952, which is two pages plus 102
            // spare bytes.
            int dataLoss = dataLen % bufferThreshold;

            ByteBuffer tempbuffer = null;
            if (voiceCallback != null) {
                tempbuffer = ByteBuffer.allocate(dataLen - dataLoss);
            }
            ShortBuffer resultBuffer = null;
            if (pcmCallback != null) {
                // Allows four shorts per page byte, for example 23400 for two 2-channel pages.
                resultBuffer = ShortBuffer.allocate(((dataLen - dataLoss) * 8) / 2);
            }

            // On the first cut, reading starts after the rest of the header, and pinning
            // firstDataStart to startOffset makes later calls read from position 0.
            if (firstDataStart <= startOffset) {
                buffer.position(startOffset - (int) firstDataStart);
                firstDataStart = startOffset;
            }

            int posOffset = (int) firstDataStart - startOffset;
            int offset = posOffset % bufferThreshold;
            // A stream started mid-page skips to the next page boundary once, because
            // firstDataStart moves to that boundary.
            if (offset != 0) {
                buffer.position(bufferThreshold - offset);
                firstDataStart = firstDataStart + bufferThreshold - offset;
            }

            while (buffer.remaining() >= bufferThreshold) {
                byte[] payload = new byte[packetSize];
                buffer.position((buffer.position() + payloadOffset));
                buffer.get(payload);
                if (tempbuffer != null) {
                    try {
                        tempbuffer.put(payload);
                    } catch (Exception e) {
                        BleLogger.warn(tag, e, "middleBuffer put error position:" + tempbuffer.position() + ",limit:" + tempbuffer.limit());
                        if (errorCallback != null) {
                            errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
                        }
                    }
                }

                if (resultBuffer != null) {
                    // Each channelStride slice is decoded on its own, and its samples are appended
                    // in order.
                    for (int i = 0; i < payload.length; i = i + channelStride) {
                        byte[] packetData = new byte[channelStride];
                        System.arraycopy(payload, i, packetData, 0, packetData.length);
                        short[] pcm = decoder.decode(packetData);
                        try {
                            resultBuffer.put(pcm);
                        } catch (Exception e) {
                            BleLogger.warn(tag, e, "resultBuffer put error position:" + resultBuffer.position() + ",limit:" + resultBuffer.limit());
                            if (errorCallback != null) {
                                errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
                            }
                        }
                    }
                }
            }
            if (voiceCallback != null && tempbuffer != null) {
                tempbuffer.flip();
                byte[] output = new byte[tempbuffer.limit()];
                tempbuffer.get(output);
                // Raw payload is reported at startSkip * packetSize, a position that counts
                // payload bytes only.
                voiceCallback.receiveVoiceData(output, (long) startSkip * packetSize);
            }

            if (pcmCallback != null && resultBuffer != null) {
                resultBuffer.flip();
                short[] output = new short[resultBuffer.limit()];
                resultBuffer.get(output);
                // PCM is placed at four times that byte position.
                pcmCallback.receiveVoiceData(output, ((long) startSkip * packetSize * 8L) / 2);
            }
        } catch (Throwable e) {
            // A failure while cutting or decoding is reported as DATA_ERROR_BUFFER rather than
            // thrown to the caller, and this call's output is lost.
            BleLogger.warn(tag, e, "receiveVoiceData parse/decode error");
            if (errorCallback != null) {
                errorCallback.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
            }
        } finally {
            try {
                // Keeps the unread bytes, less than one page, at the front for the next chunk;
                // this runs even after a failure, and if it fails the buffer is emptied instead.
                buffer.compact();
            } catch (Throwable e) {
                BleLogger.warn(tag, e, "temp compact error");
                if (buffer != null) {
                    buffer.clear();
                }
            }
        }
    }

    @Override
    public OggPcmDecoder setFinishCallBack(StreamCallbacks.FinishCallback callback) {
        finishCallback = callback;
        return this;
    }
}
