/*
 * Decodes the pdu 20 reply. Session id and start are read at offsets 3 and 7 and status at 11.
 * Scene and startTime are read only if the packet is long enough, and start is then clamped.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class RecordStartRsp extends BaseRsp {
    public final long sessionId;
    public long start;
    public final int status;

    public int scene = 0;

    public long startTime = 0;

    public RecordStartRsp(byte[] data) throws Exception {
        super(data);

        sessionId = TntBleCommUtils.getInstance().readInt32(data, 3);
        start = TntBleCommUtils.getInstance().readInt32(data, 7);
        status = TntBleCommUtils.getInstance().readInt8(data, 11);

        // Shorter packets are accepted. With 13 bytes or more, scene is read at offset 12; with 17
        // or more, startTime is also read at offset 13. Otherwise both stay 0.
        if (data.length >= 13) {
            scene = TntBleCommUtils.getInstance().readInt8(data, 12);
            if (data.length >= 17) {
                startTime = TntBleCommUtils.getInstance().readInt32(data, 13);
            }
        }

        // Start values of 8000 or below become 0; for example, 8000 becomes 0 and 8001 is kept.
        // This is why start is not final.
        if (start <= 8000) {
            start = 0;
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
            "RecordStartRsp{" +
                "sessionId=%d, start=%d, status=%d, scene=%d, startTime=%d}",
            sessionId, start, status, scene, startTime);
    }

    @Override
    public int getPduType() {
        return 20;
    }
}
