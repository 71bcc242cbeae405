/*
 * Parses the PDU type 54 reply into a version value and a status byte.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class GetThirdVersionRsp extends BaseRsp {
    public long thirdVersion;
    public int status;

    public GetThirdVersionRsp(byte[] bytes) throws Exception {
        super(bytes);
        // Frames under 8 bytes leave both fields at 0; otherwise the version fills bytes 3 to 6
        // and status is byte 7.
        if (bytes.length < 8) return;
        thirdVersion = TntBleCommUtils.getInstance().readInt32(bytes,3);
        status = TntBleCommUtils.getInstance().readInt8(bytes,7);
    }

    public int getStatus() {
        return status;
    }

    public long getThirdVersion() {
        return thirdVersion;
    }

    @Override
    public String toString() {
        return "GetThirdVersionRsp{" +
                "thirdVersion=" + thirdVersion +
                ", status=" + status +
                '}';
    }

    @Override
    public int getPduType() {
        return 54;
    }
}
