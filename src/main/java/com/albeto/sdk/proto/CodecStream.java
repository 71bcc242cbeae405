package com.albeto.sdk.proto;

/**
 * A {@link StreamBuffer} with a command id, short data and error callbacks,
 * and priority, timeout and retry settings.
 *
 * @param <I> the input type
 * @param <D> the short data callback type
 */
public interface CodecStream<I, D> extends StreamBuffer<I>,
        StreamCallbacks.ShortDataCallbackSetter<CodecStream<I, D>, D>,
        StreamCallbacks.ErrorCallbackSetter<CodecStream<I, D>> {

  /**
   * Returns the identifier of this command.
   *
   * @return numeric command ID
   */
  int getCommandId();

  /**
   * @return priority value (default: {@code 0})
   */
  default int getPriority() {
    // These defaults return 0 unless overridden. A command that needs its own priority, timeout or
    // retries must override them.
    return 0;
  }

  /**
   * @return timeout in milliseconds (default: {@code 0})
   */
  default int getTimeoutMs() {
    return 0;
  }

  /**
   * @return retry limit (default: {@code 0})
   */
  default int getRetryLimit() {
    return 0;
  }

}
