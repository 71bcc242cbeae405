/*
 * Encodes a type-14 request that carries the ssid and the password after the head from packHead,
 * each in its own 33-byte field padded with zeros. Each string must encode to at most 32 bytes, so
 * every field keeps at least one trailing zero.
 */
package com.albeto.sdk.proto;

import java.util.Arrays;

public class SetRouterSsidReq extends BleCommand {

  public final String ssid;
  public final String password;

  public SetRouterSsidReq(String ssid, String password) {
    this.ssid = ssid;
    this.password = password;
  }

  @Override
  public byte[] enPkg() {
    byte[] headerBytes = packHead();

    // This early return runs before the length checks, so an oversized string does not throw when
    // the head is empty.
    if (headerBytes.length <= 0) {
      return headerBytes;
    }

    // Both limits count encoded bytes, which must fit the 33-byte fields with their zero.
    if (ssid.getBytes().length > 32) {
      throw new IllegalArgumentException("ssid length is too long");
    }

    if (password.getBytes().length > 32) {
      throw new IllegalArgumentException("ssid password length is too long");
    }

    byte[] ssidBytes = ssid.getBytes();
    byte[] ssidEncodeBytes = new byte[33];
    // For the ssid "home", bytes 0 to 3 hold the text and bytes 4 to 32 stay 0.
    Arrays.fill(ssidEncodeBytes, (byte) 0);
    System.arraycopy(ssidBytes, 0, ssidEncodeBytes, 0, ssidBytes.length);

    byte[] passwordBytes = password.getBytes();
    byte[] passwordEncodeBytes = new byte[33];
    Arrays.fill(passwordEncodeBytes, (byte) 0);
    System.arraycopy(passwordBytes, 0, passwordEncodeBytes, 0, passwordBytes.length);

    return byteMergeAll(headerBytes, ssidEncodeBytes, passwordEncodeBytes);
  }

  @Override
  public int getBleRequestType() {
    return 14;
  }


  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
