/*
 * Builds request type 35 of protocol 1, carrying one long value after the header.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class LongValueReq extends BleCommand {
    public final long value;

    public LongValueReq(long value) {
        this.value = value;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        if (head.length > 0) {
            // The long goes through toBytes4, so the payload is four bytes; an empty header is
            // returned without it.
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes4(value));
        }
        return head;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 35;
    }
}
