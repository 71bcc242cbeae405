/*
 * Reads a type-12 response, taking the session id and the status from the json body that
 * BaseRspPkg exposes. If json is null or a key is absent, that field keeps its default of 0.
 */
package com.albeto.sdk.proto;

public class FileSyncStatusRsp extends BaseRspPkg {

  public long sessionId;
  public int status;

  public FileSyncStatusRsp(byte[] data) throws Exception {
    super(data);

    if (json != null) {
      if (json.has("session")) {
        sessionId = json.getLong("session");
      }

      if (json.has("status")) {
        status = json.getInt("status");
      }
    }
  }

  public long getSessionId() {
    return sessionId;
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "FileSyncStatusRsp{" +
        "sessionId=" + sessionId +
        ", status=" + status +
        "} " + super.toString();
  }

  @Override
  public int getPduType() {
    return 12;
  }
}
