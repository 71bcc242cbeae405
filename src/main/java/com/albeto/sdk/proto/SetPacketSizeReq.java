/*
 * Encodes a type-101 request that carries a packet size after the head. The size is 80 when the
 * no-argument constructor is used.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SetPacketSizeReq extends BleCommand {
  public final int packetSize;

  public SetPacketSizeReq() {
    packetSize = 80;
  }

  public SetPacketSizeReq(int packetSize) {
    this.packetSize = packetSize;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    // The size is added, through toBytes1, only after a non-empty head. An empty head is returned
    // as it is.
    if (bytes.length > 0) {
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes1(packetSize));
    } else {
      return bytes;
    }
  }

  @Override
  public int getBleRequestType() {
    return 101;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
