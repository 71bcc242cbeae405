/*
 * Defines a BLE command that adds no fields and reports protocol type 1 and request type 106.
 */
package com.albeto.sdk.proto;

@SuppressWarnings("unused")
public class WifiConfigReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 106;
    }
}
