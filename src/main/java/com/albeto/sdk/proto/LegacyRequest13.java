package com.albeto.sdk.proto;

/**
 * Protocol 0x01, request 0x0D, the same pair CloseWiFiReq uses. It adds no fields.
 */
public class LegacyRequest13 extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 0X01;
    }

    @Override
    public int getBleRequestType() {
        return 0X0D;
    }
}
