/*
 * Parses a type-34 response that holds one flag byte at offset 3.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class GetLedStatusRsp2 extends BaseRsp {

  public final boolean onOff;

  public GetLedStatusRsp2(byte[] data) throws Exception {
    super(data);
    // The test is inverted: a byte of 1 gives false, and any other value, such as 0 or 2, gives
    // true.
    onOff = TntBleCommUtils.getInstance().readInt8(data, 3) != 1;
  }

  public boolean getOnOff() {
    return onOff;
  }

  @Override
  public String toString() {
    return String.format("GetLedStatusRsp{onOff=%s}", onOff);
  }

  @Override
  public int getPduType() {
    return 34;
  }
}
