package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * One chunk of the pre-handshake payload. Its frame is built here directly, without packHead.
 */
public class ChunkPkg extends BleCommand {
    public final int chunkIndex;
    public final int chunkCount;
    public final byte[] payload;
    public final boolean clear;

    public ChunkPkg(int chunkIndex, int chunkCount, byte[] payload, boolean clear) {
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.payload = payload;
        this.clear = clear;
    }

    @Override
    public int getBleRequestType() {
        // The type code is the only field in this frame that asks the device to clear its earlier
        // binding.
        return clear
                ? BleConstants.RequestType.PRE_HANDSHAKE_AND_CLEAR
                : BleConstants.RequestType.PRE_HANDSHAKE;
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
