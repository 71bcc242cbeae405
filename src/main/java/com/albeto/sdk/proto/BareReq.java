/*
 * Request with protocol 1 and type 12 that has no payload, so its encoded bytes are only the
 * header from packHead.
 */
package com.albeto.sdk.proto;

public class BareReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 12;
    }

    @Override
    public byte[] enPkg() {
        return packHead();
    }
}
