/*
 * Request with protocol 1 and request type 141. It declares no payload of its own and leaves
 * encoding to the base class.
 */
package com.albeto.sdk.proto;

public class GetDeviceStatusReq extends BleCommand {
    public GetDeviceStatusReq() {
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 141;
    }
}
