/*
 * Holds no state of its own, so every instance hands BleCommand's packing the same two type codes.
 */
package com.albeto.sdk.proto;

/**
 * Protocol 0x01, request 0x0D, the same pair LegacyRequest13 uses. It adds no fields.
 */
public class CloseWiFiReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 0X01;
    }

    @Override
    public int getBleRequestType() {
        return 0X0D;
    }
}
