/*
 * Builds request type 61 of protocol 1, whose payload is one integer written as four bytes after
 * the header.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class IntValueReq extends BleCommand {
    public final int value;

    /**
     * The no-argument form sends 0.
     */
    public IntValueReq() {
        value = 0;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // An empty header is returned alone, with no value bytes.
        if (head.length > 0) {
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes4(value));
        }
        return head;
    }

    public IntValueReq(int value) {
        this.value = value;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 61;
    }
}
