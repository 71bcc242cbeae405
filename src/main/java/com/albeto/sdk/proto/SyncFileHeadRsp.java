/*
 * Parses the head reply of a file sync, PDU type 0x1C: a 4-byte session id at offset 3 and a
 * 1-byte status at offset 7, right after the id.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SyncFileHeadRsp extends BaseRsp {

    public final long sessionId;
    /**
     * Holds the raw byte value; no status codes are interpreted here.
     */
    public final int status;


    public SyncFileHeadRsp(byte[] bytes) throws Exception {
        super(bytes);
        sessionId = TntBleCommUtils.getInstance().readInt32(bytes, 3);
        status = TntBleCommUtils.getInstance().readInt8(bytes, 7);
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "SyncFileHeadRsp{sessionId=%d, status=%d}",
                sessionId, status);
    }

    @Override
    public int getPduType() {
        return 0x1C;
    }
}
