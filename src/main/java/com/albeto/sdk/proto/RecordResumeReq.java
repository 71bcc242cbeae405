/*
 * Immutable request carrying a session id and a scene, sent as protocol 1, request type 22. Its
 * enPkg mirrors RecordPauseReq's, whose type is 21, so only the request type tells the two apart.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordResumeReq extends BleCommand {
    /**
     * Zero is accepted; only negative values suppress the body.
     */
    public final long sessionId;
    public final int scene;

    public RecordResumeReq(long sessionId,int scene) {
        this.sessionId = sessionId;
        this.scene = scene;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // A negative session id sends the bare header, which drops the scene as well. Otherwise 4
        // session id bytes and 1 scene byte follow.
        if (sessionId >= 0 && head.length > 0) {
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes4(sessionId),TntBleCommUtils.getInstance().toBytes1(scene));
        }
        return head;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 22;
    }
}
