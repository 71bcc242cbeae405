package com.albeto.sdk.proto;

/**
 * A {@link BleCommand2} that also accepts a data callback of type {@code L}.
 *
 * @param <I> the input type
 * @param <L> the data callback type
 * @param <D> the short data callback type
 */
public interface TypedStream<I, L, D> extends
        BleCommand2<I, D>,
        Callbacks2.DataCallbackSetter<TypedStream<I, L, D>, L> {
}
