/*
 * Parses a type-103 response. onOff is true only when the byte at offset 3 equals 1, so 0 or any
 * other value reads as off.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class PrivacySetRsp extends BaseRsp {

  public final boolean onOff;

  public PrivacySetRsp(byte[] data) throws Exception {
    super(data);
    onOff = TntBleCommUtils.getInstance().readInt8(data, 3) == 1;
  }

  public boolean getOnOff() {
    return onOff;
  }

  @Override
  public String toString() {
    return String.format("PrivacySetRsp{onOff=%s}", onOff);
  }

  @Override
  public int getPduType() {
    return 103;
  }
}
