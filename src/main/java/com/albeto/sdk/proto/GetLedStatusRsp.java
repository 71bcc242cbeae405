/*
 * Parses the LED status response, PDU type 33, from the byte at payload offset 3.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * GET_LED_STATUS
 */

public class GetLedStatusRsp extends BaseRsp {
    public final boolean onOff;

    public GetLedStatusRsp(byte[] pyload) throws Exception {
        super(pyload);
        // onOff is true for any byte other than 1, and false only when that byte equals 1.
        onOff = (TntBleCommUtils.getInstance().readInt8(pyload, 3) != 1);
    }

    public boolean isOn() {
        return onOff;
    }

    @Override
    public String toString() {
        return String.format("GetLedStatusRsp{onOff=%s}", onOff);
    }

    @Override
    public int getPduType() {
        return 33;
    }
}
