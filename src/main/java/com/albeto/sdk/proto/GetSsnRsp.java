/*
 * Parses a type-2 response. The ssn comes from a zero-terminated field of up to 56 bytes at offset
 * 3, and the scan needs 59 bytes of data unless a zero appears earlier. Frames longer than 59
 * bytes add a version name.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetSsnRsp extends BaseRsp {

  public final String ssn;
  public String versionName;

  public GetSsnRsp(byte[] data) throws Exception {
    super(data);

    int offset = 3;
    int idx = -1;

    for (int i = offset; i < offset + 56; i++) {
      if (data[i] == 0) {
        idx = i;
        break;
      }
    }

    // An empty field or a missing terminator yields the placeholder ssn
    if (idx == offset || idx == -1) {
      ssn = "0000000000000000000000000000";
    } else {
      ssn = new String(data, offset, idx - offset);
    }

    if (data.length > 59) {
      versionName = new String(data, 59, 1);
      long buildNumber = TntBleCommUtils.getInstance().readInt24(data, 60);
      // The version name is one character at offset 59 plus a build number padded to four digits,
      // so 'V' with build 12 gives "V0012".
      versionName += String.format(Locale.getDefault(), "%04d", buildNumber);
    }
  }

  public String getSsn() {
    return ssn;
  }

  public String getVersionName() {
    return versionName;
  }

  @Override
  public String toString() {
    return String.format("GetSsnRsp{ssn='%s', versionName='%s'}", ssn, versionName);
  }

  @Override
  public int getPduType() {
    return 2;
  }
}
