/*
 * Immutable request of protocol 1, type 20, holding a scene and a second value that enPkg appends
 * after the header. Unlike the pause and resume requests it has no session id, so the body is
 * never skipped while the header is non-empty.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordStartReq extends BleCommand {
    public final int scene;
    public final int second;

    public RecordStartReq(int scene, int second) {
        this.scene = scene;
        this.second = second;
    }

    @Override
    public byte[] enPkg() {
        // Each int is written as a single byte, scene then second. An empty header is returned
        // alone.
        byte[] head = packHead();
        if (head.length > 0) {
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes1(scene), TntBleCommUtils.getInstance().toBytes1(second));
        }
        return head;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 20;
    }
}
