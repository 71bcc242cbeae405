/*
 * Packs a request that carries one session id: the shared packet head from packHead, then the id
 * as four bytes. It reports request type 30 under protocol type 1.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Stops the file sync of a session.
 */

public class SyncRecFileStopReq extends BleCommand {

  public final long sessionId;

  public SyncRecFileStopReq(long sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    if (bytes.length > 0) {
      // Only 4 bytes are sent, so the session id is expected to fit in 32 bits. An empty head sends
      // nothing.
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes4(sessionId));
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
