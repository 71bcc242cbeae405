/*
 * Parses the PDU type 22 reply into session, start and status fields, plus scene and start time
 * when the frame is long enough to carry them.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class RecordResumeRsp extends BaseRsp{

    public int scene = 0;
    public long startTime = 0;
    public final long sessionId;
    public final long start;
    public final int status;

    public RecordResumeRsp(byte[] bytes) throws Exception {
        super(bytes);
        // Read without a length check: session id at bytes 3 to 6, start at 7 to 10, status at 11.
        sessionId = TntBleCommUtils.getInstance().readInt32(bytes, 3);
        start = TntBleCommUtils.getInstance().readInt32(bytes, 7);
        status = TntBleCommUtils.getInstance().readInt8(bytes, 11);
        // 17 bytes is 12 plus one scene byte at 12 and four start-time bytes at 13 to 16; a
        // 12-byte frame keeps both scene and startTime at 0.
        if (bytes.length >= 17) {
            scene = TntBleCommUtils.getInstance().readInt8(bytes, 12);
            startTime = TntBleCommUtils.getInstance().readInt32(bytes, 13);
        }
    }

    public int getScene() {
        return scene;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getStart() {
        return start;
    }
    
    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "RecordResumeRsp{sessionId=%d, start=%d, status=%d, scene=%d, startTime=%d}",
                sessionId, start, status, scene, startTime);
    }

    @Override
    public int getPduType() {
        return 22;
    }
}
