/*
 * Maps a MessageDirection ordinal to a case number: REQUEST, ordinal 0, gives 1; RESPONSE, ordinal
 * 1, gives 2.
 */
package com.albeto.sdk.internalimpl;

/**
 * Switch lookup table for MessageDirection constants.
 */
public abstract class CacheDelegate {
    public static final int[] $SwitchMap$com$albeto$sdk$internalimpl$MessageDirection;

    static {
        // Sized from the enum, so any constant without an assignment below stays 0.
        int[] table = new int[MessageDirection.values().length];
        try {
            table[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            table[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$albeto$sdk$internalimpl$MessageDirection = table;
    }
}
