/*
 * Builds the type 15 request: the header, then the mode byte, then the value byte only in pair
 * mode.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class ExecutionReq extends BleCommand {

    public int mode;
    public int value;

    public static final int MODE_SINGLE = 1;

    public static final int MODE_PAIR = 2;

    public ExecutionReq(int mode, int value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 15;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // An empty header is returned unchanged, and nothing is appended to it.
        if (head.length <= 0) {
            return head;
        }
        byte[] payload;
        byte[] modeBytes = TntBleCommUtils.getInstance().toBytes1(mode);
        // For example, new ExecutionReq(MODE_PAIR, 5) encodes the header plus the mode and value
        // bytes. new ExecutionReq(MODE_SINGLE, 5) encodes the header plus the mode byte only, so
        // its value is dropped.
        if (mode == MODE_PAIR) {
            byte[] valueBytes = TntBleCommUtils.getInstance().toBytes1(value);
            payload = byteMergeAll(head, modeBytes, valueBytes);
        } else {
            payload = byteMergeAll(head, modeBytes);
        }
        return payload;
    }
}
