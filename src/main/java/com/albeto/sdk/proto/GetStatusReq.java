/*
 * A request of type 3 that carries no fields of its own.
 */
package com.albeto.sdk.proto;

public class GetStatusReq extends BleCommand {

  @Override
  public int getBleRequestType() {
    return 3;
  }

  @Override
  public int getBleProtocolType() {
    return 1;
  }
}
