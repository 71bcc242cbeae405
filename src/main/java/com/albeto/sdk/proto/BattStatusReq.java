/*
 * Asks for the battery state with the shared header alone: protocol type 1, request type 0x09.
 */
package com.albeto.sdk.proto;

/**
 * Header-only request. enPkg comes from BleCommand.
 */
public class BattStatusReq extends BleCommand {

    @Override
    public int getBleRequestType() {
        return 0x09;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

}
