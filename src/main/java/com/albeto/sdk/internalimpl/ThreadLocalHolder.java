/*
 * Holds one untyped ThreadLocal; each thread sees its own value.
 */
package com.albeto.sdk.internalimpl;

/**
 * ThreadLocal holder class
 */
public abstract class ThreadLocalHolder {
    public static final ThreadLocal threadLocal =
            new ThreadLocal<>();
}
