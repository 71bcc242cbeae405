/*
 * Request of type 0x13, the same number GetMotorCmdsRsp checks, with protocol 1 and inherited
 * packing.
 */
package com.albeto.sdk.proto;

public class GetMotorCmdsReq extends BleCommand {

    @Override
    public int getBleRequestType() {
        return 0x13;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }
}
