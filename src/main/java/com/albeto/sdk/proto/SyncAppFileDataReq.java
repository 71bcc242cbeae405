/*
 * Immutable chunk request of protocol 1, request 114. The header is followed by type, offset, size
 * and the raw data bytes, so one instance carries one slice at a given offset. SyncAppFileRsp
 * reads back the same type, offset and size layout.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncAppFileDataReq extends BleCommand {

    public final int type;
    public final long offset;
    public final int size;
    public final byte[] data;

    public SyncAppFileDataReq(int type,
                           long offset,
                           int size,
                           byte[] data) {
        this.type = type;
        this.offset = offset;
        this.size = size;
        // The array is stored by reference, so changes made to it before enPkg show up in the
        // packet.
        this.data = data;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // An empty head is returned alone, with no body appended.
        if (head.length <= 0) {
            return head;
        }

        // Body is 7 bytes plus data: type 1, offset 4, size 2. size is sent as given, not taken
        // from data.length.
        return byteMergeAll(
                head,
                TntBleCommUtils.getInstance().toBytes1(type),
                TntBleCommUtils.getInstance().toBytes4(offset),
                TntBleCommUtils.getInstance().toBytes2(size),
                data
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
