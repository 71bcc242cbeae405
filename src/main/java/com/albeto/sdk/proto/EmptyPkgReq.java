/*
 * Request of type 0x83 whose packet is only the header from packHead; an empty header is returned
 * as it is, without merging.
 */
package com.albeto.sdk.proto;

public class EmptyPkgReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 0x83;
    }

    @Override
    public byte[] enPkg() {
        byte[] header = packHead();
        if (header.length <= 0) {
            return header;
        }
        return byteMergeAll(header);
    }
}
