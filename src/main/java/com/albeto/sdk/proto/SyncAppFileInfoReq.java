/*
 * Immutable request of protocol 1, type 112, carrying a file type and a size, which enPkg appends
 * in that order after the header.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncAppFileInfoReq extends  BleCommand{

    /**
     * A long, but packed with toBytes4 into four bytes.
     */
    public final long size;
    public final int fileType;

    /**
     * The argument order is file type first, then size, which is the same order the payload uses.
     */
    public SyncAppFileInfoReq(int fileType ,long size) {
        this.size = size;
        this.fileType = fileType;
    }

    @Override
    public byte[] enPkg() {
        // If packHead returns an empty array, that empty header is returned without any payload.
        byte[] pdu = packHead();
        if (pdu.length <= 0) {
            return pdu;
        }
        // After the header, the payload reserves 1 byte for the file type and 4 bytes for its size.
        return byteMergeAll(pdu,
                TntBleCommUtils.getInstance().toBytes1(fileType),
                TntBleCommUtils.getInstance().toBytes4(size)
        );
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
