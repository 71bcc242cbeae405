/*
 * The two directions a message takes; CacheDelegate maps them to 1 and 2.
 */
package com.albeto.sdk.internalimpl;

public enum MessageDirection {
    REQUEST,
    RESPONSE
}
