package com.albeto.sdk.proto;

/**
 * A {@link CodecStream} that also accepts a data callback of type {@code L}.
 *
 * @param <I> the input type
 * @param <L> the data callback type
 * @param <D> the short data callback type
 */
public interface TypedStream<I, L, D> extends
        CodecStream<I, D>,
        StreamCallbacks.DataCallbackSetter<TypedStream<I, L, D>, L> {
}
