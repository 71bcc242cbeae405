/*
 * A request with no fields of its own: protocol type 1, request type 0x6e (110).
 */
package com.albeto.sdk.proto;

public class EmptyBleReq110 extends BleCommand {

    public EmptyBleReq110() {
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 0x6e;
    }
}
