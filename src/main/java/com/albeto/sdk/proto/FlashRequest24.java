/*
 * Field-less BleCommand sending protocol type 0x01 with request type 0x18.
 */
package com.albeto.sdk.proto;

public class FlashRequest24 extends BleCommand {
    @Override
    public int getBleProtocolType() {
        return 0X01;
    }

    @Override
    public int getBleRequestType() {
        return 0X18;
    }
}
