/*
 * Declares a request of protocol type 1 and request type 105 that adds no fields or payload of its
 * own.
 */
package com.albeto.sdk.proto;

public class ProbeCommandReq extends BleCommand {
    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 105;
    }
}
