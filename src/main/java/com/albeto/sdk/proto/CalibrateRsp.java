/*
 * Decodes the pdu 37 reply, which holds one status byte read at offset 3 after the base class has
 * processed the packet.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class CalibrateRsp extends BaseRsp {
    public final int status;

    public CalibrateRsp(byte[] data) throws Exception {
        super(data);

        status = TntBleCommUtils.getInstance().readInt8(data, 3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "CalibrateRsp{" +
            "status=" + status +
            '}';
    }

    @Override
    public int getPduType() {
        return 37;
    }
}
