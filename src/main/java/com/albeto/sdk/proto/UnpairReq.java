package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class UnpairReq extends BleCommand {
    public final boolean enabled;

    public UnpairReq(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public byte[] enPkg() {
        // An empty header is returned alone. Otherwise one byte follows it: 1 when enabled, 0 when
        // disabled.
        byte[] head = packHead();
        if (head.length > 0) {
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes1(enabled ? 1 : 0));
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
