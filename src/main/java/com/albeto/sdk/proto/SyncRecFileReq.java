/*
 * Immutable request of protocol 1, type 28, naming a session together with a start and an end
 * value. enPkg appends them after the header, or returns the header alone when it is empty.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncRecFileReq extends BleCommand {
  public final long sessionId;
  /**
   * start and end are longs, but each is packed with toBytes4 into four bytes.
   */
  public final long start;
  public final long end;

  public SyncRecFileReq(long sessionId, long start, long end) {
    this.sessionId = sessionId;
    this.start = start;
    this.end = end;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    if (bytes.length > 0) {
      // The payload is 12 bytes: session id, start and end offsets, 4 bytes each in that order.
      // Nothing checks that start precedes end.
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes4(sessionId),
          TntBleCommUtils.getInstance().toBytes4(start),
          TntBleCommUtils.getInstance().toBytes4(end));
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
