package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * One chunk of a larger payload. Its frame is built here directly, without packHead.
 */
public class ChunkPkg extends BleCommand {
    public final int chunkIndex;
    public final int chunkCount;
    public final byte[] payload;
    public final boolean encrypted;

    public ChunkPkg(int chunkIndex, int chunkCount, byte[] payload, boolean encrypted) {
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.payload = payload;
        this.encrypted = encrypted;
    }

    @Override
    public int getBleRequestType() {
        // The type code is the only field in this frame that marks a chunk as encrypted.
        return encrypted
                ? 65056
                : 65040;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public byte[] enPkg() {
        // The layout is a 2-byte type, a 1-byte chunk count, a 1-byte chunk index, then the
        // payload. Count comes before index.
        return byteMergeAll(
                TntBleCommUtils.getInstance().toBytes2(getBleRequestType()),
                TntBleCommUtils.getInstance().toBytes1(chunkCount),
                TntBleCommUtils.getInstance().toBytes1(chunkIndex),
                payload
        );
    }

}
