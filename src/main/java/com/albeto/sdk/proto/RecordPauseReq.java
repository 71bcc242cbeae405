/*
 * The session id and scene are fixed at construction and appended after packHead's header in
 * enPkg. RecordResumeReq packs the same two fields the same way and differs only in its request
 * type.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Pauses recording: request 21 that carries a 4-byte session id and a 1-byte scene.
 */
@SuppressWarnings("unused")
public class RecordPauseReq extends BleCommand {

    public final long sessionId;                    // 录音ID，小于0时不写入
    public final int scene;                         // 场景值

    public RecordPauseReq(long sessionId, int scene) {
        this.sessionId = sessionId;
        this.scene = scene;
    }

    @Override
    public byte[] enPkg() {
        byte[] header = this.packHead();
        // A negative session id, or an empty header, sends the header alone with no fields.
        if (sessionId >= 0 && header.length > 0) {
            // Example: sessionId 5 and scene 2 give the header plus five bytes, four for the id
            // and one for the scene.
            return byteMergeAll(header, TntBleCommUtils.getInstance().toBytes4(sessionId),
                    TntBleCommUtils.getInstance().toBytes1(scene));
        } else {
            return header;
        }
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 21;
    }
}
