package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordStopReq extends BleCommand {
    public final int paramId;
    public final int paramValue;

    public RecordStopReq(int paramId, int paramValue) {
        this.paramId = paramId;
        this.paramValue = paramValue;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 23;
    }

    /**
     * The body is two bytes: the parameter id, then its value, one byte each.
     */
    @Override
    public byte[] enPkg() {
        byte[] pdu = packHead();

        // An empty head is returned unchanged, without a body.
        if (pdu.length <= 0) {
            return pdu;
        }
        byte[] paramIdBytes = TntBleCommUtils.getInstance().toBytes1(paramId);
        byte[] paramValueBytes = TntBleCommUtils.getInstance().toBytes1(paramValue);
        return byteMergeAll(pdu, paramIdBytes, paramValueBytes);
    }
}
