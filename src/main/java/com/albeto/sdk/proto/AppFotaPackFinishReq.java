/*
 * Builds the BLE command that ends a FOTA package transfer: protocol type 1, request type 51, and
 * a body made of the transfer uid and a status byte after the shared command head.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class AppFotaPackFinishReq extends BleCommand {
    public final long uid;
    public final int status;

    public AppFotaPackFinishReq(long uid, int status) {
        this.uid = uid;
        this.status = status;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 51;
    }

    /**
     * The body after the head is a 4-byte uid, then a 1-byte status. An empty head is returned
     * without the body.
     */
    @Override
    public byte[] enPkg() {
        byte[] pdu = packHead();

        if (pdu.length <= 0) {
            return pdu;
        }
        // Only 4 bytes of the long uid are sent.
        byte[] uidBytes = TntBleCommUtils.getInstance().toBytes4(uid);
        byte[] statusBytes = TntBleCommUtils.getInstance().toBytes1(status);
        // The order of the arguments is the order of the fields in the packet.
        return byteMergeAll(pdu, uidBytes, statusBytes);
    }
}
