package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncAppFileInfoReq extends  BleCommand{

    public final long timestamp;
    public final int zone;

    /**
     * The argument order is zone first, then timestamp, which is the same order the payload uses.
     */
    public SyncAppFileInfoReq(int zone ,long timestamp) {
        this.timestamp = timestamp;
        this.zone = zone;
    }

    @Override
    public byte[] enPkg() {
        // If packHead returns an empty array, that empty header is returned without any payload.
        byte[] pdu = packHead();
        if (pdu.length <= 0) {
            return pdu;
        }
        // After the header, the payload reserves 1 byte for zone and 4 bytes for timestamp.
        pdu = byteMergeAll(pdu,
                TntBleCommUtils.getInstance().toBytes1(zone),
                TntBleCommUtils.getInstance().toBytes4(timestamp)
        );
        return pdu;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        // 112 decimal is 0x70.
        return 112;
    }
}
