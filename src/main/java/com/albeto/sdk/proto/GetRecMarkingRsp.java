/*
 * Gathers a session's marking timestamps from a type-35 header and numbered chunks. The
 * constructor reads the session id at byte 3, the status at 7 and the announced count at 8. The
 * caller then feeds each chunk to parseChunk, which appends its 32-bit values. receivedPackets is
 * the number of the next chunk expected.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetRecMarkingRsp extends BaseRsp {
    public final long sessionId;
    public final ArrayList<Long> markingList;
    public final int status;
    public int receivedPackets = 0;
    public final int markingListSize;

    public GetRecMarkingRsp(byte[] byteArray) throws Exception {
        super(byteArray);
        sessionId = TntBleCommUtils.getInstance().readInt32(byteArray, 3);
        status = TntBleCommUtils.getInstance().readInt8(byteArray, 7);
        markingListSize = TntBleCommUtils.getInstance().readInt8(byteArray, 8);
        markingList = new ArrayList<>(markingListSize);
    }

    public void parseChunk(byte[] byteArray, int length) {
        int packetNumber = TntBleCommUtils.getInstance().readInt8(byteArray, 9);
        int itemsInPacket = TntBleCommUtils.getInstance().readInt8(byteArray, 10);

        // Chunks are numbered from 0 and must arrive in order; a repeated or skipped number is
        // ignored, and status does not change.
        if (packetNumber != receivedPackets) {
            return;
        }

        // Counted before the item check, so an empty chunk still advances the sequence.
        receivedPackets++;
        if (itemsInPacket <= 0) {
            return;
        }

        // 从 frame[11] 起连续读取 itemsInPacket 个 uint32
        int offset = 11;
        // Each item takes 4 bytes; three items are read at offsets 11, 15 and 19.
        for (int i = 0; i < itemsInPacket; i++) {
            long timestamp = TntBleCommUtils.getInstance().readInt32(byteArray, offset);
            offset += 4;
            markingList.add(timestamp);
        }
    }

    public ArrayList<Long> getMarkingList() {
        return markingList;
    }

    public int getReceivedPackets() {
        return receivedPackets;
    }

    public int getStatus() {
        return status;
    }

    public int getMarkingCount() {
        return markingListSize;
    }

    @Override
    public int getPduType() {
        return 35;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetRecMarkingRsp{" +
                        "sessionId=%d,status=%d, markingListSize=%d,markingList=%s" +
                        "}", sessionId,
                status,
                markingList.size(),
                markingList);
    }
}
