/*
 * Encodes one FOTA data chunk as a complete frame. enPkg writes every byte itself and never reads
 * getBleRequestType, so the 0 it returns does not reach the frame built here.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * One chunk of a FOTA push, sent as a type-3 (file data) frame: the OTA uid, the end offset of
 * this chunk, the mode (1 for the last chunk), the running XOR checksum, the data length and the
 * data.
 */
public class AppPushPackDataReq extends BleCommand {
    public final int end;
    public final byte[] data;
    public final int mode;
    public final int uid;
    public final int xor;

    public AppPushPackDataReq(int end, byte[] data, int mode, int uid, int xor) {
        this.end = end;
        this.data = data;
        this.mode = mode;
        this.uid = uid;
        this.xor = xor;
    }

    @Override
    public int getBleProtocolType() {
        return 3;
    }

    @Override
    public int getBleRequestType() {
        return 0;
    }

    @Override
    public byte[] enPkg() {
        TntBleCommUtils utils = TntBleCommUtils.getInstance();
        // The length byte is taken from data.length itself, so it always describes the bytes
        // appended after it. The constructor checks nothing, so a null data array fails here with
        // a NullPointerException.
        return byteMergeAll(utils.toBytes1(getBleProtocolType()), utils.toBytes4(uid), utils.toBytes4(end),
                utils.toBytes1(mode), utils.toBytes1(xor), utils.toBytes1(data.length), data);
    }
}
