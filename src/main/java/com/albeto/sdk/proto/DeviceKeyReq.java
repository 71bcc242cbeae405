/*
 * Builds the device-key request on protocol 1, request 1. The packet is the header, a byte 2, the
 * sub type, an option byte from version 3 on, and then the key string's bytes. The key is padded
 * or cut to 16 characters, or to 32 from version 9 on.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.ByteBuffer;

/**
 * 数据包, 通过 ByteBuffer 组装
 *
 */
public class DeviceKeyReq extends BleCommand {

  public final int subType;
  public final int option;
  /**
   * Not final, because enPkg pads or cuts it in place, so later calls see the adjusted key.
   */
  public String deviceKey;
  public final int version;

  public DeviceKeyReq(int subType, int option, String deviceKey, int version) {
    this.subType = subType;
    this.option = option;
    this.deviceKey = deviceKey;
    this.version = version;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }

  @Override
  public int getBleRequestType() {
    return 1;
  }

  @Override
  public byte[] enPkg() {

    byte[] bHead = packHead();
    int offset = bHead.length;
    if (bHead.length <= 0) {
      return bHead;
    }
    // The packet is written into a fixed 255-byte buffer, and the returned array is whatever
    // trimTrailingZeros makes of that buffer.
    byte[] total = new byte[255];

    try {
      // A null key throws here. The exception is logged, and the still-empty buffer goes to
      // trimTrailingZeros.
      if (deviceKey.isEmpty()) {
        BlePackageUtils.trimTrailingZeros(total);
      }
      System.arraycopy(bHead, 0, total, 0, bHead.length);
      offset = TntBleCommUtils.getInstance().writeInt8(total, offset, 2L);
      offset = TntBleCommUtils.getInstance().writeInt8(total, offset, subType);

      if (version >= 3) {
        offset = TntBleCommUtils.getInstance().writeInt8(total, offset, option);
      }

      // 版本 9 及以上密钥长度为 32, 否则为 16
      if (deviceKey.length() < (version >= 9 ? 32 : 16)) {
        // Padding uses the character '0'. For example, version 9 with key "abc" appends 29 of
        // them.
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < (version >= 9 ? 32 : 16) - deviceKey.length(); i++) {
          number.append('0');
        }
        deviceKey = deviceKey + number.toString();
      } else if (deviceKey.length() > (version >= 9 ? 32 : 16)) {
        deviceKey = deviceKey.substring(0, version < 9 ? 16 : 32);
      }

      ByteBuffer deviceKeyBuff = ByteBuffer.wrap(total, offset, total.length - offset);
      deviceKeyBuff.put(deviceKey.getBytes());

    } catch (Exception e) {
      BleLogger.error(tag + ": ", e);
    }

    return BlePackageUtils.trimTrailingZeros(total);
  }
}
