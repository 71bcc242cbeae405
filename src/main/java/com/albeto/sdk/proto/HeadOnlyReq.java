/*
 * Request with protocol 1 and type 17 that has no payload, so its encoded bytes are only the
 * header from packHead.
 */
package com.albeto.sdk.proto;

public class HeadOnlyReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 17;
    }

    @Override
    public byte[] enPkg() {
        return packHead();
    }
}
