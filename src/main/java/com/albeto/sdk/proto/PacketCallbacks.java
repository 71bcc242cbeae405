/*
 * Callback that hands a raw byte array to a listener.
 */
package com.albeto.sdk.proto;

public interface PacketCallbacks {

  interface DataCallback {
    void onData(byte[] data);
  }
}
