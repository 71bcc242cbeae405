package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class TimeRangePacket extends BleCommand {

    public final long startTime;
    public final long endTime;
    /**
     * Not final, so the value at enPkg time is what gets sent.
     */
    public boolean enabled;

    public TimeRangePacket(long startTime, long endTime, boolean enabled) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = enabled;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        if (head.length <= 0) {
            return head;
        }

        // Body is 9 bytes: start 4, end 4, then 1 or 0 for enabled.
        return byteMergeAll(
                head,
                TntBleCommUtils.getInstance().toBytes4(startTime),
                TntBleCommUtils.getInstance().toBytes4(endTime),
                TntBleCommUtils.getInstance().toBytes1(enabled ? 1 : 0)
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
