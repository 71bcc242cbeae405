/*
 * Decodes the pdu 16 reply, which carries one result byte read at offset 3 after the base class
 * has processed the packet.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class MotorCmdRsp extends BaseRsp {
    public final int result;

    public MotorCmdRsp(byte[] data) throws Exception {
        super(data);

        result = TntBleCommUtils.getInstance().readInt8(data, 3);
    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "MotorCmdRsp{" +
                    "result=%d}",
                result);
    }

    @Override
    public int getPduType() {
        return 16;
    }
}
