/*
 * Encodes a type-25 request with one byte after the head. The byte is the inverse of the field: 1
 * when disabled is false and 0 when it is true.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SwitchReq extends BleCommand {
  public final boolean disabled;

  public SwitchReq(boolean disabled) {
    this.disabled = disabled;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    // An empty head is returned as it is, without the flag byte.
    if (bytes.length > 0) {
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes1(!disabled ? 1 : 0));
    } else {
      return bytes;
    }
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }

  @Override
  public int getBleRequestType() {
    return 25;
  }
}
