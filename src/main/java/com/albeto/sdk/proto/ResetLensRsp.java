/*
 * Parses the lens reset response, PDU type 13, made of a single status byte.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 重置镜片状态
 */
public class ResetLensRsp extends BaseRsp {

  public final int status;

  public ResetLensRsp(byte[] data) throws Exception {
    super(data);
    // The status is read from offset 3 of the data and returned unchanged by getStatus.
    status = TntBleCommUtils.getInstance().readInt8(data, 3);
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(), "ResetLensRsp{status=%d}", status);
  }

  @Override
  public int getPduType() {
    return 13;
  }
}
