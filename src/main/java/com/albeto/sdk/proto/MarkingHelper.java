/*
 * begin must be called before feed. It stores the session id and channel and clears frame, and
 * feed then ignores any chunk whose id differs. Callers poll isComplete and read the result
 * through getFrame, and each new begin discards the previous frame.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Process-wide holder for one session at a time. begin() resets it, and feed() gathers chunks for
 * that session into one GetRecMarkingRsp.
 */
public class MarkingHelper {
    public GetRecMarkingRsp frame;

    public static MarkingHelper instance = null;
    public int channel;

    /**
     * Creates the shared instance lazily, under the class lock.
     */
    public static MarkingHelper getInstance() {
        if (instance == null) {
            synchronized (MarkingHelper.class) {
                if (instance == null) {
                    instance = new MarkingHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Stays 0 until begin is called, so before then only chunks carrying session id 0 are
     * accepted.
     */
    public long sessionId;

    public void begin(long sessionId,int channel) {
        this.sessionId = sessionId;
        this.frame = null;
        this.channel = channel;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Complete once received packets equal the marking count. Always false until the first
     * matching chunk arrives.
     */
    public boolean isComplete() {
        return frame != null && frame.getMarkingCount() == frame.getReceivedPackets();
    }

    public void feed(byte[] bytes) throws Exception {
        // The session id is the 4 bytes at offset 3. Chunks from any other session are dropped
        // without notice.
        if (TntBleCommUtils.getInstance().readInt32(bytes,3) != sessionId) { // session not match
            return;
        }

        // The first matching chunk builds the frame and is then parsed like every later chunk.
        if (frame == null) {
            frame = new GetRecMarkingRsp(bytes);
        }

        // channel is the value stored by the latest begin and is passed unchanged with every
        // chunk.
        frame.parseChunk(bytes,channel);
    }

    public GetRecMarkingRsp getFrame() {
        return frame;
    }
}
