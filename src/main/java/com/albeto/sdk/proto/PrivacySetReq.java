/*
 * Encodes a type-103 request: the head from packHead followed by one byte, 1 when enabled and 0
 * otherwise.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class PrivacySetReq extends BleCommand {

  public final boolean enabled;

  public PrivacySetReq(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public byte[] enPkg() {
    byte[] bytes = packHead();
    // An empty head is returned unchanged, so the flag byte is never sent on its own.
    if (bytes.length > 0) {
      return byteMergeAll(bytes, TntBleCommUtils.getInstance().toBytes1(enabled ? 1 : 0));
    } else {
      return bytes;
    }
  }

  @Override
  public int getBleRequestType() {
    return 103;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
