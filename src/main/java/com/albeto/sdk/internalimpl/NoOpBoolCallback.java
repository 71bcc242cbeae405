package com.albeto.sdk.internalimpl;

import com.albeto.sdk.proto.Callbacks;

/**
 * No-op BoolCallback implementation
 * Does not execute any operation when callback is triggered
 */
public final class NoOpBoolCallback implements Callbacks.BoolCallback {

    /**
     * Singleton instance
     */
    public static final NoOpBoolCallback INSTANCE = new NoOpBoolCallback();

    /**
     * The result is dropped; pass INSTANCE where a BoolCallback is required but no reaction is
     * wanted.
     */
    @Override
    public final void onCallback(boolean result) {
    }
}
