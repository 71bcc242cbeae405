package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Time sync request 21 that carries a 4-byte timestamp and a 1-byte time zone offset.
 */
@SuppressWarnings("unused")
public class RecordPauseReq extends BleCommand {

    public final long timestamp;                    // 时间戳，小于0时不写入
    public final int timeZoneOffset;                // 时区偏移量

    public RecordPauseReq(long timestamp, int timeZoneOffset) {
        this.timestamp = timestamp;
        this.timeZoneOffset = timeZoneOffset;
    }

    @Override
    public byte[] enPkg() {
        byte[] header = this.packHead();
        // A negative timestamp, or an empty header, sends the header alone with no time fields.
        if (timestamp >= 0 && header.length > 0) {
            byte[] pBytes;
            byte[] realBytes;
            pBytes = TntBleCommUtils.getInstance().toBytes4(timestamp);
            realBytes = TntBleCommUtils.getInstance().toBytes1(timeZoneOffset);
            return byteMergeAll(header, pBytes, realBytes);
        } else {
            return header;
        }
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 21;
    }
}
