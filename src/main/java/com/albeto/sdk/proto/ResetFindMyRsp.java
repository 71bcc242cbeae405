/*
 * Decodes response PDU 0x80, reading the single byte at offset 3 into onOff. toString formats it
 * with the default locale.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class ResetFindMyRsp extends BaseRsp {
    public final int onOff;

    public ResetFindMyRsp(byte[] data) throws Exception {
        super(data);
        onOff = TntBleCommUtils.getInstance().readInt8(data, 3);
    }
    public int getOnOff() {
        return onOff;
    }

    @Override
    public int getPduType() {
        return 0x80;
    }

    @Override
    public String toString() {
        return String.format("ResetFindMyRsp{onOff=%d}", onOff);
    }

}
