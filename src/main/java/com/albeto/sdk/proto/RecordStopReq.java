/*
 * Immutable request of protocol 1, type 23, carrying a scene and a parameter value. Its packing
 * matches RecordStartReq's two single-byte fields; the two classes differ in request type and in
 * the name of the second field.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordStopReq extends BleCommand {
    public final int scene;
    public final int paramValue;

    public RecordStopReq(int scene, int paramValue) {
        this.scene = scene;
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
     * The body is two bytes: the scene, then the parameter value, one byte each.
     */
    @Override
    public byte[] enPkg() {
        byte[] pdu = packHead();

        // An empty head is returned unchanged, without a body.
        if (pdu.length <= 0) {
            return pdu;
        }
        byte[] sceneBytes = TntBleCommUtils.getInstance().toBytes1(scene);
        byte[] paramValueBytes = TntBleCommUtils.getInstance().toBytes1(paramValue);
        return byteMergeAll(pdu, sceneBytes, paramValueBytes);
    }
}
