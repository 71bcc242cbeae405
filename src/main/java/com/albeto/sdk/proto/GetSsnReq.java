/*
 * A request of type 2 with no fields of its own. GetSsnRsp parses the type-2 reply.
 */
package com.albeto.sdk.proto;

public class GetSsnReq extends BleCommand {

  public GetSsnReq() {
  }

  @Override
  public int getBleRequestType() {
    return 2;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
