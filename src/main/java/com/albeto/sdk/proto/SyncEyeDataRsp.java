/*
 * Parses a reply carrying blink records. The constructor reads a clear count and the expected
 * total, and parseFileList then appends 8-byte records from each data packet to fileList,
 * accepting a packet only when it continues exactly where the list ends.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SyncEyeDataRsp extends BaseRsp {

    //眨眼数据
    public final ArrayList<EyeData> fileList;

    //总共的数据
    public final int totals;

    //删除的数据
    public final long clearCount;

    public SyncEyeDataRsp(byte[] data) throws Exception {
        super(data);
        // Four bytes at offset 7 hold the clear count, and one byte at offset 11 holds the total,
        // so the total is at most 255.
        clearCount = TntBleCommUtils.getInstance().readInt32(data, 7);
        totals = TntBleCommUtils.getInstance().readInt8(data, 11);
        fileList = new ArrayList<EyeData>(totals);
    }

    public void parseFileList(byte[] data, int index) {
        // Byte 12 is how many records came before this packet and byte 13 how many it carries; a
        // packet whose start does not equal the list size, such as a repeat or one out of order,
        // is ignored.
        int totalGotten = TntBleCommUtils.getInstance().readInt8(data, 12);
        int gottenCount = TntBleCommUtils.getInstance().readInt8(data, 13);
        if (totalGotten != fileList.size()) {
            return;
        }
        // The count is capped by the bytes actually present: a 38-byte packet holds (38 − 14) / 8
        // = 3 records even if byte 13 claims more.
        int maxReadable = (data.length - 14) / 8;
        int newGotten = Math.min(maxReadable, gottenCount);
        if (newGotten <= 0) {
            return;
        }
        int offset = 14;
        for (int i = 0; i < newGotten; i++) {
            // Each record is a 2-byte year stored as years after 1970, then one byte each for
            // month and day and four bytes of time.
            int year = TntBleCommUtils.getInstance().readInt16(data, offset) + 1970;
            int month = TntBleCommUtils.getInstance().readInt8(data, offset + 2);
            int day = TntBleCommUtils.getInstance().readInt8(data, offset + 3);
            long time = TntBleCommUtils.getInstance().readInt32(data, offset + 4);
            offset += 8;
            fileList.add(new EyeData(year, month, day, time));
        }
    }


    public long getClearCount() {
        return clearCount;
    }

    public ArrayList<EyeData> getFileList() {
        return fileList;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public int getPduType() {
        return 11;
    }


    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "SyncEyeDataRsp{totals=%d, clearCount=%d, fileListSize=%d, data=%s}",
                totals,
                clearCount,
                fileList.size(),
                fileList);
    }
}
