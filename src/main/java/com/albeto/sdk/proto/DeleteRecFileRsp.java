/*
 * Parses a response packet of PDU type 31 into a session id and a status byte. The caller's length
 * argument, not data.length, decides which of the two layouts is read.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class DeleteRecFileRsp extends BaseRsp {

  /**
   * Not final, and assigned only in the long layout.
   */
  public long sessionId;
  public final int status;

  public DeleteRecFileRsp(byte[] data, int length) throws Exception {
    super(data);
    int offset = 3;
    // With length 7 or more, bytes 3..6 hold the session id and status moves to byte 7. Shorter
    // packets have status at byte 3 and sessionId 0.
    if (length >= 7) {
      sessionId = TntBleCommUtils.getInstance().readInt32(data, 3);
      offset = 7;
    }

    status = TntBleCommUtils.getInstance().readInt8(data, offset);
  }

  public long getSessionId() {
    return sessionId;
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // The default locale affects only how the two numbers are formatted.
    return String.format(Locale.getDefault(), "DeleteRecFileRsp{sessionId=%d, status=%d} ",
        sessionId, status);
  }

  @Override
  public int getPduType() {
    return 31;
  }
}
