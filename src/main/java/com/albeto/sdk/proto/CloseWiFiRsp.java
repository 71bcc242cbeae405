/*
 * Parses the response to closing WiFi, PDU type 13, whose only field is a status byte.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

/**
 * 关闭WiFi的响应
 *
 */
public class CloseWiFiRsp extends BaseRsp {

  public final int status;

  public CloseWiFiRsp(byte[] pyload) throws Exception {
    super(pyload);
    // The status is read from offset 3 of the payload.
    status = TntBleCommUtils.getInstance().readInt8(pyload, 3);
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.getDefault(),
        "CloseWiFiRsp{status=%d} ",
        status
    );
  }

  @Override
  public int getPduType() {
    return 13;
  }
}
