/*
 * Parses the PDU type 5 reply into one status byte.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class UnpairRsp extends BaseRsp {

    public int status = 0;

    public UnpairRsp(byte[] bytes) throws Exception {
        super(bytes);
        // Frames of 3 bytes or fewer keep status at 0; longer ones read it from byte 3.
        if(bytes.length>3)
            status = TntBleCommUtils.getInstance().readInt8(bytes,3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DepairRsp{" +
                "status=" + status +
                '}';
    }

    @Override
    public int getPduType() {
        return 5;
    }

}
