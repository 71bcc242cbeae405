/*
 * No fields and no enPkg override, so BleCommand alone packs every instance.
 */
package com.albeto.sdk.proto;

/**
 * Header-only request with no payload: protocol type 1, request type 6.
 */
public class StorageReq extends BleCommand {
    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 6;
    }
}
