/*
 * Builds a request made of a header from packHead followed by uid, a start value and the single
 * flag. Because single is read only inside enPkg, changing it between construction and packing
 * changes the packet. GetRecSessionsRsp reports the same number, 26, as its PDU type.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class GetRecSessionsReq extends BleCommand {

    public final long uid;
    public final long start;
    /**
     * Not final, so the value at enPkg time is what gets sent.
     */
    public boolean single;

    public GetRecSessionsReq(long uid, long start, boolean single) {
        this.uid = uid;
        this.start = start;
        this.single = single;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        if (head.length <= 0) {
            return head;
        }

        // Body is 9 bytes: uid 4, start 4, then 1 or 0 for single.
        return byteMergeAll(
                head,
                TntBleCommUtils.getInstance().toBytes4(uid),
                TntBleCommUtils.getInstance().toBytes4(start),
                TntBleCommUtils.getInstance().toBytes1(single ? 1 : 0)
        );
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 26;
    }
}
