/*
 * Defines a BLE command that adds nothing to BleCommand beyond reporting protocol type 1 and
 * request type 29.
 */
package com.albeto.sdk.proto;

@SuppressWarnings("unused")
public class DeviceInfoReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 29;
    }

}
