/*
 * Frames a MotorCmd for one channel as request type 16 of protocol 1, the same type the WebSocket
 * requests use.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class MotorCmdReq extends BleCommand {
    public final int channel;
    public final MotorCmd motorCmd;

    public MotorCmdReq(int channel, MotorCmd motorCmd) {
        this.channel = channel;
        this.motorCmd = motorCmd;
    }

    @Override
    public byte[] enPkg() throws IllegalArgumentException{
        byte[] head = packHead();
        if (head.length > 0) {
            // The frame is header, one channel byte and the 13-byte motor payload; range
            // exceptions from encode pass out of enPkg, and an empty header returns before encode
            // runs.
            return byteMergeAll(head, TntBleCommUtils.getInstance().toBytes1(channel), motorCmd.encode());
        }
        return head;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 16;
    }
}
