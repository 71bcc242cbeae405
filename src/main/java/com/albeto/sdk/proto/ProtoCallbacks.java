/*
 * Holds two callback shapes: bytes alone, and bytes with an int index.
 */
package com.albeto.sdk.proto;

public interface ProtoCallbacks {

    interface ByteArrayCallback {
        void onBytes(byte[] data);
    }

    interface ByteArrayIntCallback {
        void onBytesWithIndex(byte[] data, int index);
    }
}
