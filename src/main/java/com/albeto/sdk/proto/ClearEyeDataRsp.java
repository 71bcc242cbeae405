/*
 * Parses a response whose only field is a one-byte status read just after the 3-byte PDU header;
 * toString formats it with the device's default locale.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class ClearEyeDataRsp extends BaseRsp {
    public final int status;

    public ClearEyeDataRsp(byte[] data) throws Exception {
        super(data);
        status = TntBleCommUtils.getInstance().readInt8(data, 3); //status
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int getPduType() {
        return 12;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"ClearEyeDataRsp{" +
                "status=%d" +
                "} ", status);
    }
}
