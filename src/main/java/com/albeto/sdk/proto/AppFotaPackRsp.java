/*
 * Parses a firmware-update pack response. After the 3-byte PDU header it reads uid and start
 * unconditionally. It then reads end, toVersion and a silent flag only when the packet is long
 * enough for each one, so a shorter packet leaves them at 0 or false.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class AppFotaPackRsp extends BaseRsp {
    public final long uid;
    public final long start;
    public long end;
    public long toVersion;
    public boolean isSilent;

    public AppFotaPackRsp(byte[] data) throws Exception {
        super(data);
        //[pduHeader] [UINT32 uid] [UINT32 start] [UINT32 end] [UINT32 toVersion] [UINT8 silent]
        uid = TntBleCommUtils.getInstance().readInt32(data, 3);
        start = TntBleCommUtils.getInstance().readInt32(data, 7);
        // maxOffset tracks the next unread byte, so toVersion is read at 15 only when end was
        // present. A 15-byte packet sets end and leaves toVersion at 0.
        int maxOffset = 11;
        if(data.length>=maxOffset+4) {
            end = TntBleCommUtils.getInstance().readInt32(data, maxOffset);
            maxOffset += 4;
        }
        if(data.length>=maxOffset+4) {
            toVersion = TntBleCommUtils.getInstance().readInt32(data, maxOffset);
            maxOffset += 4;
        }
        // Any nonzero byte counts as silent. With end and toVersion both present, the flag needs a
        // packet of at least 20 bytes.
        if(data.length>maxOffset) {
            isSilent = TntBleCommUtils.getInstance().readInt8(data, maxOffset) != 0;
        }
    }

    @Override
    public int getPduType() {
        return 52;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public long getToVersion() {
        return toVersion;
    }

    public long getUid() {
        return uid;
    }

    public boolean isSilent() {
        return isSilent;
    }

    @Override
    public String toString() {
        return "AppFotaPackRsp{" +
                "uid=" + uid +
                ", start=" + start +
                ", end=" + end +
                ", toVersion=" + toVersion +
                ", isSilent=" + isSilent +
                '}';
    }
}
