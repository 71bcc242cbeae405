/*
 * Parses a type-14 response: a result byte at offset 3 and a status byte at offset 4. Only when
 * result is 0 does it also read two raw 32-bit degree values at offsets 5 and 9. The getters and
 * toString turn these raw values into levels through PackedLevelPkg.levelFromRaw.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class DataEntryRsp extends BaseRsp {

  public final int result;
  public final int status;
  public final int leftDegree;
  public final int rightDegree;

  public DataEntryRsp(byte[] data) throws Exception {
    super(data);
    this.result = TntBleCommUtils.getInstance().readInt8(data, 3);
    this.status = TntBleCommUtils.getInstance().readInt8(data, 4);
    // Any non-zero result sets both degrees to 0 without reading bytes 5 to 12.
    if (0 == result) {
      leftDegree = (int) TntBleCommUtils.getInstance().readInt32(data, 5);
      rightDegree = (int) TntBleCommUtils.getInstance().readInt32(data, 9);
    } else {
      leftDegree = 0;
      rightDegree = 0;
    }
  }

  public int getLeftDegree() {
    return PackedLevelPkg.levelFromRaw(leftDegree);
  }

  public int getResult() {
    return result;
  }

  public int getRightDegree() {
    return PackedLevelPkg.levelFromRaw(rightDegree);
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(),
        "DataEntryRsp{result=%d, status=%d, leftDegree=%d, rightDegree=%d}", result, status,
        PackedLevelPkg.levelFromRaw(leftDegree), PackedLevelPkg.levelFromRaw(rightDegree));
  }

  @Override
  public int getPduType() {
    return 14;
  }
}
