/*
 * Decodes Opus audio into 16-bit PCM samples for a short-array listener. Data is ignored until a
 * PCM callback is set. Short chunks are gathered into one frame and decoded together. Longer data
 * is cut into frame-sized pieces, decoded, and handed on as one array with its position scaled.
 * finish clears every listener, releases the decoder and fires the finish callback.
 */
package com.albeto.sdk.proto;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class OpusPcmProcessor implements CodecStream<byte[], short[]> {

  public final OpusDecoder opusCodec;
  public final int frameSize;
  public final String tag = "opus2pcm";
  public ByteBuffer buffer = null; //存放翻单帧不够的音频
  public final int channels;

  public StreamCallbacks.FinishCallback finishCallBack;

  public StreamCallbacks.ErrorCallback errorCallBack;

  public VoiceDataListener<byte[]> originalDataCallBack;

  public VoiceDataListener<short[]> pcmCallBack;

  public OpusPcmProcessor(int channels) {
    this.channels = channels;
    // Framing is the same as for Ogg output: 80 bytes per channel.
    frameSize = channels * 80;
    opusCodec = OpusDecoder.ofChannels(channels);
    BleLogger.info("opus2pcm", "Channel:" + channels);
  }

  @Override
  public OpusPcmProcessor setOriginalDataCallBack (VoiceDataListener<byte[]> originalDataCallBack) {
    this.originalDataCallBack = originalDataCallBack;
    return this;
  }

  @Override
  public OpusPcmProcessor setShortDataCallback(VoiceDataListener<short[]> pcmCallBack) {
    this.pcmCallBack = pcmCallBack;
    return this;
  }

  @Override
  public OpusPcmProcessor setFinishCallBack(StreamCallbacks.FinishCallback finishCallBack) {
    this.finishCallBack = finishCallBack;
    return this;
  }

  @Override
  public OpusPcmProcessor setErrorCallback(StreamCallbacks.ErrorCallback errorCallBack) {
    this.errorCallBack = errorCallBack;
    return this;
  }

  @Override
  public void receiveVoiceData(byte[] frame, long position) {
    // Without a PCM listener nothing is gathered or reported, not even to the raw-data callback.
    if (pcmCallBack == null || frame == null || frame.length == 0) {
      return;
    }
    // Chunks that divide the frame size evenly are gathered; for example, two 80-byte chunks make
    // one 160-byte stereo frame.
    if (frame.length < frameSize && frameSize % frame.length == 0) {
      // 需要拼包
      if (originalDataCallBack != null) {
        originalDataCallBack.receiveVoiceData(frame, position);
      }
      BleLogger.debug("opus2pcm", "dataLength<" + frameSize + " add Temp");
      if (buffer == null) {
        buffer = ByteBuffer.wrap(new byte[frameSize]);
      }
      try {
        buffer.put(frame);
      } catch (Exception e) {
        BleLogger.warn("opus2pcm", e, "ByteBuffer put error");
        if (errorCallBack != null) {
          errorCallBack.onError(ProtocolConstants.DataErrorCode.DATA_ERROR_BUFFER);
        }
      }
      if (buffer.position() < frameSize) {
        return;
      }
    }
    if (buffer != null && !buffer.hasRemaining()) {
      short[] shorts = opusCodec.decode(buffer.array());
      // The position is scaled by 4 (times 8, divided by 2) onto the PCM timeline; for example,
      // position 100 becomes 400.
      pcmCallBack.receiveVoiceData(shorts, position * 8L / 2L);
      buffer.clear();
      buffer = null;
      return;
    }
    if (originalDataCallBack != null) {
      originalDataCallBack.receiveVoiceData(frame, position);
    }

    // There is room for 4 shorts per input byte, so 320 bytes give 1280 shorts. There is no
    // multiple check here, so a last piece shorter than a frame is decoded as it is.
    ShortBuffer shortBuffer = ShortBuffer.wrap(new short[frame.length * 8 / 2]);
    for (int i = 0; i < frame.length; i = i + frameSize) {
      int length = Math.min(frameSize, frame.length - i);
      byte[] bytes = new byte[length];
      System.arraycopy(frame, i, bytes, 0, bytes.length);
      short[] shorts = opusCodec.decode(bytes);
      try {
        // If the decoded samples no longer fit, the exception is printed and those samples are
        // skipped.
        shortBuffer.put(shorts);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The whole array is passed on, including any slots left at zero.
    pcmCallBack.receiveVoiceData(shortBuffer.array(), position * 8L / 2L);
    shortBuffer.clear();
  }

  @Override
  public int getCommandId() {
    return channels;
  }

  @Override
  public boolean hasCompleteTail() {
    //暂时不支持
    return false;
  }

  @Override
  public void flush() {
    //暂时不支持
  }

  @Override
  public void finish(int fromChannel) {
    //先处理掉原始数据回调
    originalDataCallBack = null;
    // With pcmCallBack null, any later receiveVoiceData call returns at its first check.
    pcmCallBack = null;
    opusCodec.release();
    if (null != buffer) {
      buffer.clear();
      buffer = null;
    }
    if (null != finishCallBack) {
      finishCallBack.finish(fromChannel);
    }
    finishCallBack = null;
  }
}
