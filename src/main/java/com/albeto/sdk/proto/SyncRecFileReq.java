package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncRecFileReq extends BleCommand {
  public final long startTime;
  public final long endTime;
  public final long interval;

  public SyncRecFileReq(long startTime, long endTime, long interval) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.interval = interval;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    if (bytes.length > 0) {
      // The payload is 12 bytes: start, end and interval, 4 bytes each in that order. Nothing
      // checks that start precedes end.
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes4(startTime),
          TntBleCommUtils.getInstance().toBytes4(endTime),
          TntBleCommUtils.getInstance().toBytes4(interval));
    } else {
      return bytes;
    }
  }

  @Override
  public int getBleRequestType() {
    return 28;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
