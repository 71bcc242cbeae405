package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncAppFileDataReq extends BleCommand {

    public final int index;
    public final long timestamp;
    public final int length;
    public final byte[] payload;

    public SyncAppFileDataReq(int index,
                           long timestamp,
                           int length,
                           byte[] payload) {
        this.index = index;
        this.timestamp = timestamp;
        this.length = length;
        this.payload = payload;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // An empty head is returned alone, with no body appended.
        if (head.length <= 0) {
            return head;
        }

        // Body is 7 bytes plus payload: index 1, timestamp 4, length 2. length is sent as given,
        // not taken from payload.length.
        return byteMergeAll(
                head,
                TntBleCommUtils.getInstance().toBytes1(index),
                TntBleCommUtils.getInstance().toBytes4(timestamp),
                TntBleCommUtils.getInstance().toBytes2(length),
                payload
        );
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 114;
    }
}
