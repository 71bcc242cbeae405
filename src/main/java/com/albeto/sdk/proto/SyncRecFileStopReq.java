package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 设置设备
 */

public class SyncRecFileStopReq extends BleCommand {

  public final long timestamp;

  public SyncRecFileStopReq(long timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    if (bytes.length > 0) {
      // Only 4 bytes are sent, so the timestamp is expected to fit in 32 bits. An empty head sends
      // nothing.
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes4(timestamp));
    } else {
      return bytes;
    }
  }

  @Override
  public int getBleRequestType() {
    return 30;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
