/*
 * Parses a type-14 response into one state byte read at offset 3.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SetRouterSsidRsp extends BaseRsp {

  public final int state;

  public SetRouterSsidRsp(byte[] data) throws Exception {
    super(data);
    state = TntBleCommUtils.getInstance().readInt8(data, 3);
  }

  public int getState() {
    return state;
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(), "SetRouterSsidRsp{state=%d}", state);
  }

  @Override
  public int getPduType() {
    return 14;
  }
}
