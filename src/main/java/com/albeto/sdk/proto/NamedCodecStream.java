package com.albeto.sdk.proto;

/**
 * A {@link StreamBuffer} identified by a command id and a name,
 * with an error callback.
 *
 * @param <I> the input type
 */
public interface NamedCodecStream<I> extends StreamBuffer<I>,
    StreamCallbacks.ErrorCallbackSetter<NamedCodecStream<I>> {

  /**
   * Returns the identifier of the command.
   *
   * @return numeric command ID
   */
  int getCommandId();

  /**
   * Returns the name of the command.
   *
   * @return name of the command
   */
  String getName();

}
