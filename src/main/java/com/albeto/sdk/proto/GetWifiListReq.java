/*
 * Header-only request of protocol 1, type 122. enPkg returns packHead's bytes, passed through
 * byteMergeAll when they are non-empty.
 */
package com.albeto.sdk.proto;

public class GetWifiListReq extends BleCommand {
    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 122;
    }

    @Override
    public byte[] enPkg() {
        byte[] pdu = packHead();

        if (pdu.length <= 0) {
            return pdu;
        }
        // With only the head merged, type 122 carries no body.
        return byteMergeAll(pdu);
    }
}
