/*
 * Decodes the pdu 15 reply, the same number ExecutionReq uses as its request type. It holds two
 * one-byte fields: result at offset 3 and status at offset 4, both read after the base class has
 * processed the packet.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class ExecutionRsp extends BaseRsp {

    public final int result;
    public final int status;

    public ExecutionRsp(byte[] data) throws Exception {
        super(data);
        result = TntBleCommUtils.getInstance().readInt8(data, 3);
        status = TntBleCommUtils.getInstance().readInt8(data, 4);
    }

    public int getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "ExecutionRsp{" +
                        "result=%d, status=%d} ", result, status);
    }

    @Override
    public int getPduType() {
        return 15;
    }
}
