package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordResumeReq extends BleCommand {
    public final long value;
    public final int index;

    public RecordResumeReq(long value,int index) {
        this.value = value;
        this.index = index;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // A negative value sends the bare header, which drops the index as well. Otherwise 4 value
        // bytes and 1 index byte follow.
        if (value >= 0 && head.length > 0) {
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes4(value),TntBleCommUtils.getInstance().toBytes1(index));
        }
        return head;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 22;
    }
}
