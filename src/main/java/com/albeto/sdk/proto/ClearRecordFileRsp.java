/*
 * Decodes response PDU 0x68, taking a one-byte status from offset 3 of the frame.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class ClearRecordFileRsp extends BaseRsp {
    public int status = 0;

    public ClearRecordFileRsp(byte[] data) throws Exception {
        super(data);
        // Frames shorter than 4 bytes have no status byte, so status keeps its default of 0.
        if (data.length >= 4) {
            status = TntBleCommUtils.getInstance().readInt8(data, 3);
        }
    }

    @Override
    public int getPduType() {
        return 0x68;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ClearRecordFileRsp{" +
                "status=" + status +
                '}';
    }
}
