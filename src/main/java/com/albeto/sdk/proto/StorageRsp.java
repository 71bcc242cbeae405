/*
 * Reads 64-bit free and total values at bytes 3 and 11 of a type-6 frame, plus a duration at byte
 * 19 when the frame has it.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class StorageRsp extends BaseRsp {
    public final long free;
    public final long total;
    public long duration;
    public StorageRsp(byte[] byteArray) throws Exception {
        super(byteArray);
        free = TntBleCommUtils.getInstance().readInt64(byteArray, 3);
        total = TntBleCommUtils.getInstance().readInt64(byteArray, 11);
        // Byte 19 plus 8 bytes makes 27, so shorter frames leave duration at 0.
        if(byteArray.length >= 27){
            duration = TntBleCommUtils.getInstance().readInt64(byteArray, 19);
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getFree() {
        return free;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public int getPduType() {
        return 6;
    }

    @Override
    public String toString() {
        return "StorageRsp{" +
                "free=" + free +
                ", total=" + total +
                ", duration=" + duration +
                '}';
    }
}
