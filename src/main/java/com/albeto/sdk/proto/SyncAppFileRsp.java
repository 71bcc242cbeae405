/*
 * Parses a PDU 0x71 reply whose fields mirror SyncAppFileDataReq's type, offset and size, plus a
 * finished flag. Every field is public and mutable, and oriHex keeps a hex copy of the whole
 * packet for toString.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SyncAppFileRsp extends BaseRsp {

    //    DATA
    //    <Type (1B)> <Offset (4B)> <Size (2B)> <is_finished>(是否最后一包)

    public int type;
    public long offset;
    public int size;
    public boolean isFinished;
    public String oriHex;

    /**
     * Reads type at 3, offset at 4..7, size at 8..9 and the finished flag at 10. Each field is
     * read only if the packet is long enough, so a short packet leaves the later fields at 0 or
     * false.
     */
    public SyncAppFileRsp(byte[] bytes, int length) throws Exception {
        super(bytes);
        // Computed before any bounds check, so it is set even for packets too short to parse.
        oriHex = ByteUtils.bytesToHex(bytes);

        int cursor = 3;
        // Example: a 9-byte packet passes the type and offset checks but fails the size check at
        // cursor 8, leaving size 0 and isFinished false.
        if (bytes.length < cursor + 1) {
            return;
        }
        type = TntBleCommUtils.getInstance().readInt8(bytes, 3);//第一个字节type

        cursor += 1;
        if (bytes.length < cursor + 4) {
            return;
        }
        offset = TntBleCommUtils.getInstance().readInt32(bytes, cursor);

        cursor += 4;
        if (bytes.length < cursor + 2) {
            return;
        }
        size = TntBleCommUtils.getInstance().readInt16(bytes, cursor);
        cursor += 2;
        // A 10-byte packet stops here, so even a size of 0 leaves isFinished false; the size rule
        // applies only when the flag byte is present.
        if (bytes.length < cursor + 1) {
            return;
        }
        // Offset 10 is where cursor points at this step. Finished means the flag byte is 1, or
        // size is 0 or less.
        isFinished = TntBleCommUtils.getInstance().readInt8(bytes, 10) == 1 || size <= 0;
    }

    public int getType() {
        return type;
    }

    public long getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public boolean isFinished() {
        return isFinished;
    }

    @Override
    public String toString() {

        return String.format(Locale.getDefault(),
                "oriByteStr = [%s] SyncAppFileRsp{type=%d, offset=%d, size=%d, isFinished=%s} ",
                oriHex, type, offset, size, isFinished);
    }


    @Override
    public int getPduType() {
        // 0x71 is 113.
        return 0x71;
    }
}
