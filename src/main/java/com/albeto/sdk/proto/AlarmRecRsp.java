/*
 * Decodes a PDU type 106 reply into three read-only values taken at fixed offsets once the base
 * class has been given the whole frame.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class AlarmRecRsp extends BaseRsp {
    public final long start;
    public final long duration;
    public final int repeat;

    public AlarmRecRsp(byte[] bytes) throws Exception {
        super(bytes);
        // Offsets follow the 3-byte header: start fills bytes 3 to 6, duration bytes 7 to 10 and
        // repeat byte 11, so a complete frame is 12 bytes.
        start = TntBleCommUtils.getInstance().readInt32(bytes,3);
        duration = TntBleCommUtils.getInstance().readInt32(bytes,7);
        repeat = TntBleCommUtils.getInstance().readInt8(bytes,11);
    }

    public long getDuration() {
        return duration;
    }

    public int getRepeat() {
        return repeat;
    }

    public long getStart() {
        return start;
    }

    @Override
    public String toString() {
        return "AlarmRecRsp{" +
                "start=" + start +
                ", duration=" + duration +
                ", repeat=" + repeat +
                '}';
    }

    @Override
    public int getPduType() {
        return 106;
    }
}
