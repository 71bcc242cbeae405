/*
 * Collects a motor-command reply that spans several packets. The first packet fed creates a
 * GetMotorCmdsRsp, and later packets are parsed into it. The checks compare its status and its
 * parsed command count with the declared total. Call reset between requests, or feed keeps adding
 * to the old buffer.
 */
package com.albeto.sdk.proto;

public class PacketAssembler {
    public GetMotorCmdsRsp buffer;
    public static PacketAssembler INSTANCE;

    public static PacketAssembler getInstance(){
        if (INSTANCE == null) {
            synchronized (PacketAssembler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PacketAssembler();
                }
            }
        }
        return INSTANCE;
    }

    public void feed(byte[] packet) throws Exception {
        if (buffer == null) {
            buffer = new GetMotorCmdsRsp(packet);
        } else {
            buffer.parseCmd(packet);
        }
    }

    public final boolean isComplete() {
        // Complete only when status is 0 and the parsed command count equals totals; for example,
        // totals 3 needs three commands.
        return buffer != null
                && buffer.getStatus() == 0
                && buffer.getTotals() == buffer.getMotorCmds().size();
    }

    public boolean isReady() {
        // Ready on either an error or completion, so a nonzero status ends the wait without all
        // commands.
        return hasError() || isComplete();
    }

    public final boolean hasError() {
        return buffer != null && buffer.getStatus() != 0;
    }

    public void reset() {
        buffer = null;
    }

    public GetMotorCmdsRsp getBuffer() {
        return buffer;
    }
}
