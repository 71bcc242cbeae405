/*
 * Writes incoming Opus audio through the shared OggUtils instance. The constructor starts the
 * encoder for the output path. receiveVoiceData either gathers short chunks into one frame or
 * splits data of whole frames. finish destroys the encoder and fires the finish callback. The
 * raw-data callback sees each accepted chunk once: the gathering path reports a chunk and then
 * either returns or encodes and returns, so the second report is skipped.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.OggUtils;

import java.nio.ByteBuffer;

/**
 * Feeds fixed-size Opus frames to OggUtils, which writes to outputPath. Short chunks are collected
 * in buffer until they fill one frame.
 */
public class OpusOggProcessor implements NamedCodecStream<byte[]> {

  public final OggUtils encoder;
  public final int frameSize;
  public final String tag = "opus2pcm";
  public ByteBuffer buffer = null; //存放翻单帧不够的音频
  public final int channels;
  public final String outputPath;

  public StreamCallbacks.FinishCallback finishCallBack;

  public StreamCallbacks.ErrorCallback errorCallBack;

  public VoiceDataListener<byte[]> originalDataCallBack;

  public OpusOggProcessor(String outputPath, int channels) {
    this.outputPath = outputPath;
    this.channels = channels;
    // Frames are 80 bytes per channel; for example, 2 channels give 160-byte frames.
    frameSize = channels * 80;
    encoder = OggUtils.getInstance();
    encoder.initEncoder(outputPath, this.channels);
    BleLogger.info("opus2pcm", "Channel:" + channels);
  }

  @Override
  public OpusOggProcessor setOriginalDataCallBack (VoiceDataListener<byte[]> originalDataCallBack) {
    this.originalDataCallBack = originalDataCallBack;
    return this;
  }

  @Override
  public OpusOggProcessor setFinishCallBack(StreamCallbacks.FinishCallback finishCallBack) {
    this.finishCallBack = finishCallBack;
    return this;
  }

  @Override
  public OpusOggProcessor setErrorCallback(StreamCallbacks.ErrorCallback errorCallBack) {
    this.errorCallBack = errorCallBack;
    return this;
  }

  @Override
  public void receiveVoiceData(byte[] frame, long position) {
    if (frame == null || frame.length == 0) {
      return;
    }
    // Only chunks that divide the frame size evenly are gathered. With a 160-byte frame, four
    // 40-byte chunks fill one buffer. A 50-byte chunk skips this branch and then fails the
    // multiple check below.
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
        // An overflowing put throws without writing, so that chunk is lost and DATA_ERROR_BUFFER
        // is reported. The position check that follows still decides whether to wait.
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
    // A full buffer is passed to the encoder and dropped. The current chunk is already inside it,
    // so the method returns here. A partial one waits for the short chunks that complete it.
    if (buffer != null && !buffer.hasRemaining()) {
      encoder.putPkg(buffer.array(), buffer.limit());
      buffer.clear();
      buffer = null;
      return;
    }

    // Whole-frame data must be an exact multiple of the frame size. For example, 320 bytes at 160
    // become two frames, while 200 bytes throw.
    if (frame.length % frameSize != 0) {
      throw new RuntimeException(
          "The data length of data must be a multiple of " + frameSize);
    }

    if (originalDataCallBack != null) {
      originalDataCallBack.receiveVoiceData(frame, position);
    }

    // Each frame is copied into its own array before it is handed to the encoder.
    for (int i = 0; i < frame.length; i = i + frameSize) {
      byte[] bytes = new byte[frameSize];
      System.arraycopy(frame, i, bytes, 0, frameSize);
      encoder.putPkg(bytes, bytes.length);
    }
  }

  @Override
  public String getName() {
    // The output path doubles as the stream name, and getCommandId returns the channel count.
    return outputPath;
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
    // The raw-data callback is cleared first, so no further chunk reaches it. A partly gathered
    // frame is dropped without being encoded.
    encoder.destroy();
    if (null != buffer) {
      buffer.clear();
      buffer = null;
    }
    if (null != finishCallBack) {
      finishCallBack.finish(fromChannel);
    }
    // The finish callback is cleared after it fires, so a repeated finish call does not call it
    // again.
    finishCallBack = null;
  }
}
