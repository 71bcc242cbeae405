/*
 * The constructor reads only uid and totals. Entries are added by calling parseFiles once per
 * frame, and each call appends to the same fileList. The constructor does not call parseFiles, so
 * the first frame's entries appear only once parseFiles is also called with that frame. Nothing
 * here compares fileList.size() with totals; the caller decides when the list is complete.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recording list, PDU 26, streamed over several frames. Each frame: the list request's uid (4
 * bytes at offset 3), the total number of recordings (2 bytes), the number of entries in this
 * frame (1 byte), then 10-byte entries: session id (4), size (4), scene (2).
 */
public class GetRecSessionsRsp extends BaseRsp {
    public static final int ENTRY_SIZE = 10;

    public final long uid;
    public final int totals;
    public final List<BleFile> fileList = new ArrayList<>();

    public GetRecSessionsRsp(byte[] data) throws Exception {
        super(data);
        uid = TntBleCommUtils.getInstance().readInt32(data, 3);
        totals = TntBleCommUtils.getInstance().readInt16(data, 7);
    }

    /**
     * Appends the entries of one frame; mode is the sync mode the session was started with.
     */
    public void parseFiles(byte[] data, int mode) throws Exception {
        int count = TntBleCommUtils.getInstance().readInt8(data, 9);
        // Stops at the stated count or when the next 10-byte entry would pass data.length,
        // whichever comes first. For example, count 3 in a 35-byte frame yields entries at offsets
        // 10 and 20 only, since 30 + 10 exceeds 35.
        for (int i = 0, offset = 10; i < count && offset + ENTRY_SIZE <= data.length; i++, offset += ENTRY_SIZE) {
            long sessionId = TntBleCommUtils.getInstance().readInt32(data, offset);
            long size = TntBleCommUtils.getInstance().readInt32(data, offset + 4);
            int scene = TntBleCommUtils.getInstance().readInt16(data, offset + 8);
            fileList.add(new BleFile(sessionId, size, mode, scene));
        }
    }

    public int getTotals() {
        return totals;
    }

    public List<BleFile> getFileList() {
        return fileList;
    }

    @Override
    public int getPduType() {
        return 26;
    }
}
