/*
 * Parses a WiFi test result, PDU type 124, after printing the payload as hex to standard output.
 * The layout is a 32-bit start time at offset 3, a result byte at 7 and a 32-bit end time at 8.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class TestWifiResultRsp extends BaseRsp {

  public final long startTime;
  public final int resultCode;
  public final long endTime;

  public TestWifiResultRsp(byte[] pyload) throws Exception {
    super(pyload);
    System.out.println("DevTester TestWifiResultRsp:[" + BlePackageUtils.bytesToHex(pyload) + "]");
    startTime = TntBleCommUtils.getInstance().readInt32(pyload, 3);
    resultCode = TntBleCommUtils.getInstance().readInt8(pyload, 7);
    endTime = TntBleCommUtils.getInstance().readInt32(pyload, 8);
  }

  public long getEndTime() {
    return endTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public int getResultCode() {
    return resultCode;
  }

  @Override
  public String toString() {
    // Gives only the class name; none of the parsed values appear in it.
    return String.format(
        Locale.getDefault(),
        "TestWifiResultRsp"
    );
  }

  @Override
  public int getPduType() {
    return 124;
  }

}
