/*
 * Parses the tail reply of a file sync, PDU type 0x1D: a 4-byte session id at offset 3 and a
 * 2-byte CRC at offset 7.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SyncFileTailRsp extends BaseRsp {
    public final long sessionId;
    public final int crc;

    public SyncFileTailRsp(byte[] bytes) throws Exception {
        super(bytes);
        sessionId = TntBleCommUtils.getInstance().readInt32(bytes, 3);
        // 16 bits wide, the same width as the short crc that BleDeviceApi.fileDataCheck takes.
        crc = TntBleCommUtils.getInstance().readInt16(bytes, 7);
    }

    public int getCrc() {
        return crc;
    }

    public long getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "SyncFileTailRsp{sessionId=%d, crc=%d}",
                sessionId, crc);
    }

    @Override
    public int getPduType() {
        return 0x1D;
    }
}
