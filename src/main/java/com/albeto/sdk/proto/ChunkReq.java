/*
 * Encodes one numbered chunk of a payload under the fixed type 65042, the value of
 * ResponseType.SESSION_KEY_CHUNK. Unlike the packHead-based commands, enPkg builds the whole frame
 * itself.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Same frame layout as ChunkPkg, but with the fixed type 65042 and no clearing variant.
 */
public class ChunkReq extends BleCommand {
    public final int chunkIndex;
    public final int chunkCount;
    public final byte[] payload;

    public ChunkReq(int chunkIndex, int chunkCount, byte[] payload) {
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.payload = payload;
    }

    @Override
    public int getBleRequestType() {
        return 65042;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public byte[] enPkg() {
        // The count comes before the index, so chunk 0 of 3 is written as 3 and then 0, followed
        // by the raw payload.
        return byteMergeAll(
                TntBleCommUtils.getInstance().toBytes2(getBleRequestType()),
                TntBleCommUtils.getInstance().toBytes1(chunkCount),
                TntBleCommUtils.getInstance().toBytes1(chunkIndex),
                payload
        );
    }

}
