/*
 * Parses the PDU type 10 reply, keeping the status byte that follows the 3-byte header.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class StatusRsp extends BaseRsp {
    public final int status;

    public StatusRsp(byte[] bytes) throws Exception {
        super(bytes);
        status = TntBleCommUtils.getInstance().readInt8(bytes,3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The inherited tag is used as the start of the format string, ahead of {status=N}.
        return String.format(tag + "{status=%d}", status);
    }

    @Override
    public int getPduType() {
        return 10;
    }

}
