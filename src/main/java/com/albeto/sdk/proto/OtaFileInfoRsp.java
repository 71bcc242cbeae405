/*
 * Parses a type-151 response and reads each field in order from offset 3. It yields three unsigned
 * 32-bit values, a version number with a one-character type, and two flag bytes, then logs them.
 * Each field is final and set only here.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class OtaFileInfoRsp extends BaseRsp {

  public final long uid; // u32
  public final long start; // u32
  public final long end; // u32
  public final long toVersion; // u24
  public final String toVersionType; // u8

  public final int isSilent;

  public final int packetCheckOk;

  public OtaFileInfoRsp(byte[] data) throws Exception {
    super(data);
    // 3 head bytes plus fields of 4, 4, 4, 4, 1 and 1 bytes make 21, so shorter input throws
    // before any read.
    if (data.length < 21) {
      throw new Exception("SyncOtaFileInfoRsp: insufficient data length: " + data.length);
    }

    int offset = 3;
    // The mask keeps the value unsigned, so a raw -1 becomes 4294967295.
    uid = TntBleCommUtils.getInstance().readInt32(data, offset) & 0xFFFFFFFFL;
    offset += 4;
    start = TntBleCommUtils.getInstance().readInt32(data, offset) & 0xFFFFFFFFL;
    offset += 4;
    end = TntBleCommUtils.getInstance().readInt32(data, offset) & 0xFFFFFFFFL;
    offset += 4;

    long t = TntBleCommUtils.getInstance().readInt32(data, offset);
    // The upper three bytes form the version and the low byte its type. For 0x00010241, toVersion
    // is 0x000102 = 258 and the type is 'A'.
    toVersion = (t & 0xFFFFFFFFL) >> 8 & 0xFFFFFFL;
    toVersionType = String.valueOf((char) (t & 0xFF));
    offset += 4;

    // Masking with 0xFF maps a negative byte read into 0 to 255.
    isSilent = TntBleCommUtils.getInstance().readInt8(data, offset) & 0xFF;
    offset += 1;

    packetCheckOk = TntBleCommUtils.getInstance().readInt8(data, offset) & 0xFF;
    BleLogger.debug(tag, "SyncOtaFileInfoRsp uid=%d start=%d end=%d toVersion=%d toVersionType=%s"
        + " isSilent=%d packetCheckOk=%d", uid, start, end, toVersion, toVersionType, isSilent,
        packetCheckOk);
  }

  public long getEnd() {
    return end;
  }

  public int getIsSilent() {
    return isSilent;
  }

  public int getPacketCheckOk() {
    return packetCheckOk;
  }

  public long getStart() {
    return start;
  }

  public long getToVersion() {
    return toVersion;
  }

  public String getToVersionType() {
    return toVersionType;
  }

  public long getUid() {
    return uid;
  }

  @Override
  public String toString() {
    return "SyncOtaFileInfoRsp{" +
        "uid=" + uid +
        ", start=" + start +
        ", end=" + end +
        ", toVersion=" + toVersion +
        ", toVersionType=" + toVersionType +
        ", isSilent=" + isSilent +
        ", packetCheckOk=" + packetCheckOk +
        '}';
  }

  @Override
  public int getPduType() {
    return 151;
  }
}
