/*
 * Reads the status of a type-15 response from the json body that BaseRspPkg provides. If json is
 * null or has no status key, status stays 0.
 */
package com.albeto.sdk.proto;

public class FileSyncStopRsp extends BaseRspPkg {

  public int status;

  public FileSyncStopRsp(byte[] data) throws Exception {
    super(data);

    if (json != null) {
      if (json.has("status")) {
        status= json.getInt("status");
      }
    }
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "FileSyncStopRsp{" +
        "status=" + status +
        "} " + super.toString();
  }

  @Override
  public int getPduType() {
    return 15;
  }
}
