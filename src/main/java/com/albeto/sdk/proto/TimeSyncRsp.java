/*
 * Reads a 32-bit stamp in seconds at byte 3 and a signed timezone byte at 7 from a type-4 frame,
 * plus a statistics flag at byte 8 if the frame has it.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class TimeSyncRsp extends BaseRsp {
    public final long stamp;
    public int timezone;
    public boolean hasStatistics;

    public TimeSyncRsp(byte[] byteArray) throws Exception {
        super(byteArray);

        //second
        stamp = TntBleCommUtils.getInstance().readInt32(byteArray, 3);
        // The cast to byte sign-extends, so 0xFB (251) becomes -5.
        timezone = (byte) (TntBleCommUtils.getInstance().readInt8(byteArray, 7) & 0xFF);
        // An 8-byte frame leaves hasStatistics false.
        if (byteArray.length >= 9) {
            hasStatistics = TntBleCommUtils.getInstance().readInt8(byteArray, 8) == 1;
        }
    }

    public long getStamp() {
        return stamp;
    }

    public int getTimezone() {
        return timezone;
    }

    public boolean isHasStatistics() {
        return hasStatistics;
    }

    @Override
    public int getPduType() {
        return 4;
    }

    @Override
    public String toString() {
        return "TimeSyncRsp{" +
                "stamp=" + stamp +
                ", timezone=" + timezone +
                ", hasStatistics=" + hasStatistics +
                '}';
    }
}
