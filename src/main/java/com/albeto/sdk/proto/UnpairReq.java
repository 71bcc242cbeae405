/*
 * Packs a one-flag request: the shared packet head from packHead, then one byte for clear. It
 * reports request type 5 under protocol type 1, and the flag is fixed at construction.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class UnpairReq extends BleCommand {
    public final boolean clear;

    public UnpairReq(boolean clear) {
        this.clear = clear;
    }

    @Override
    public byte[] enPkg() {
        // An empty header is returned alone. Otherwise one byte follows it: 1 to clear, 0 to keep.
        byte[] head = packHead();
        if (head.length > 0) {
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes1(clear ? 1 : 0));
        }
        return head;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 5;
    }
}
