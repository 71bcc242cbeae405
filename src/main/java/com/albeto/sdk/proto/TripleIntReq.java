/*
 * Command carrying three ints, each written as 4 bytes into a 12-byte body that follows the packet
 * head, and sent as protocol type 1, request type 38.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class TripleIntReq extends BleCommand {
  //第一个值
  public final int value1;

  //第二个值
  public final int value2;

  //第三个值
  public final int value3;

  public TripleIntReq(int value1, int value2, int value3) {
    this.value1 = value1;
    this.value2 = value2;
    this.value3 = value3;
  }


  @Override
  public byte[] enPkg() {
    try {
      byte[] head = packHead();
      // Twelve bytes hold the three 4-byte values; each writeInt32 returns the offset for the next
      // write, so the values land at 0, 4 and 8.
      byte[] body = new byte[12];
      int offset = 0;
      offset = TntBleCommUtils.getInstance().writeInt32(body, offset, value1);
      offset = TntBleCommUtils.getInstance().writeInt32(body, offset, value2);
      offset = TntBleCommUtils.getInstance().writeInt32(body, offset, value3);
      return byteMergeAll(head, body);
    } catch (Exception e) {
      // On any failure the packet falls back to the head alone and carries none of the three
      // values.
      return packHead();
    }
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }

  @Override
  public int getBleRequestType() {
    return 38;
  }
}
