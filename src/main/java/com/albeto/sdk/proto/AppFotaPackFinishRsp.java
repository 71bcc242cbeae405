/*
 * Decodes the pdu 51 reply: a 32-bit uid at offset 3 and, when the packet is long enough, a
 * one-byte status at offset 7.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * AppFotaPackFinishReq 应答
 */
public class AppFotaPackFinishRsp extends BaseRsp {
    public final long uid;
    public int status;

    public AppFotaPackFinishRsp(byte[] data) throws Exception {
        super(data);
        uid = TntBleCommUtils.getInstance().readInt32(data, 3);
        // Status is optional. A packet of 7 bytes or fewer leaves it at 0, so a missing status
        // reads the same as a zero one.
        if (data.length > 7) status = TntBleCommUtils.getInstance().readInt8(data, 7);
    }

    public int getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "AppFotaPackFinishRsp{" +
                "uid=" + uid +
                '}';
    }

    @Override
    public int getPduType() {
        return 51;
    }
}
