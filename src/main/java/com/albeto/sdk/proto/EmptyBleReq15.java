/*
 * A request with no fields of its own: protocol type 1, request type 0x0f (15).
 */
package com.albeto.sdk.proto;

public class EmptyBleReq15 extends BleCommand {

    public EmptyBleReq15() {
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 0x0f;
    }
}
