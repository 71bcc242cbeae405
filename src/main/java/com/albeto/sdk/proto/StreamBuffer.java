package com.albeto.sdk.proto;

/**
 * A data stream that takes input, accepts original data and finish callbacks,
 * and can be flushed.
 *
 * @param <I> the input type
 */
public interface StreamBuffer<I> extends VoiceDataListener<I>,
    StreamCallbacks.OriginalDataCallbackSetter<StreamBuffer<I>, I>,
    StreamCallbacks.FinishCallbackSetter<StreamBuffer<I>>,
    StreamCallbacks.FinishCallback {

  /**
   * @return {@code true} if the stream holds a complete tail
   */
  boolean hasCompleteTail();

  /**
   * Flushes any pending data in the buffer.
   */
  void flush();
}
