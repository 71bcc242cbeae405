/*
 * Decodes the pdu 36 reply into three angles: 32-bit values at byte offsets 3, 7 and 11 are read
 * after the base class has processed the packet, narrowed to int, and widened back to long by the
 * getters.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class AnglesRsp extends BaseRsp {
    public final int pitch;
    public final int rollback;
    public final int yaw;

    public AnglesRsp(byte[] data) throws Exception {
        super(data);
        // The cast keeps only the low 32 bits of the long that readInt32 returns; the three fields
        // sit back to back in 4-byte steps.
        pitch = (int) TntBleCommUtils.getInstance().readInt32(data, 3);
        rollback = (int) TntBleCommUtils.getInstance().readInt32(data, 7);
        yaw = (int) TntBleCommUtils.getInstance().readInt32(data, 11);
    }


    public long getPitch() {
        return pitch;
    }

    public long getRollback() {
        return rollback;
    }

    public long getYaw() {
        return yaw;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "AnglesRsp{" +
                    "pitch=%d,rollback=%d,yaw=%d}",
                pitch, rollback, yaw);
    }

    @Override
    public int getPduType() {
        return 36;
    }
}
