/*
 * Parses one packet of the recording-tag list reply, PDU type 0x26. After the first three bytes
 * come a 4-byte uid, a 2-byte total and a 2-byte start index, then tag records of 8 bytes each.
 * totals counts the whole list, while tags holds only the records in this packet, which begin at
 * index.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @description: 录音标签列表响应
 */
public class GetRecTagsRsp extends BaseRsp {

    public final byte[] uid = new byte[4];      // uid (4字节)
    public final int totals;                    // 总数量
    public final int index;                     // 当前包的起始索引
    public final List<RecordTagInfo> tags;      // 标签数据列表（当前包）

    public GetRecTagsRsp(byte[] bytes) throws Exception {
        super(bytes);
        
        // Bytes 0-2 are not read here; fields start at offset 3.
        int offset = 3;
        
        // 解析 uid (4字节)
        System.arraycopy(bytes, offset, uid, 0, 4);
        offset += 4;
        
        // 解析 totals (2字节)
        this.totals = TntBleCommUtils.getInstance().readInt16(bytes, offset);
        offset += 2;
        
        // 解析 index (2字节)
        this.index = TntBleCommUtils.getInstance().readInt16(bytes, offset);
        offset += 2;
        
        // 解析标签数据
        this.tags = new ArrayList<>();
        
        // 每个标签的呈现大小为 8 字节：timestamp(4) + type(1) + status(1) + reserved(2)
        while (offset + 8 <= bytes.length && tags.size() < 20) {
            // 解析 timestamp (4字节)
            long timestamp = TntBleCommUtils.getInstance().readInt32(bytes, offset);
            offset += 4;
            
            // 解析 type (1字节)
            int type = TntBleCommUtils.getInstance().readInt8(bytes, offset);
            offset += 1;
            
            // 解析 status (1字节)
            int statusValue = TntBleCommUtils.getInstance().readInt8(bytes, offset);
            offset += 1;
            
            // 解析 reserved (2字节)
            byte[] reserved = new byte[]{bytes[offset], bytes[offset + 1]};
            offset += 2;
            
            // Tags are added in packet order, so tags.get(0) is the record at position index of
            // the full list.
            RecordTagInfo tagInfo = new RecordTagInfo(timestamp, type, statusValue, reserved);
            tags.add(tagInfo);
        }
    }

    /**
     * Returns the field's own array, so writes by a caller change this reply.
     */
    public byte[] getUid() {
        return uid;
    }

    public String getUidHex() {
        StringBuilder result = new StringBuilder();
        for (byte b : uid) {
            // Formatter treats a negative byte as unsigned for %X, so (byte)0xAB prints "AB".
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }
    
    /**
     * A uid of {0x01,0x02,0x03,0x04} gives "04030201" here, whereas getUidHex gives "01020304".
     */
    public String getUidIntHex() {
        // 按小端序将 uid 组合为 uint32
            int uint32Value = 
            ((uid[0] & 0xFF)) |
            ((uid[1] & 0xFF) << 8) |
            ((uid[2] & 0xFF) << 16) |
            ((uid[3] & 0xFF) << 24);
        // %08X keeps leading zeros and prints a negative int as its unsigned 32-bit pattern.
        return String.format("%08X", uint32Value);
    }

    public int getTotals() {
        return totals;
    }

    public int getIndex() {
        return index;
    }

    public List<RecordTagInfo> getTags() {
        return tags;
    }

    /**
     * 获取当前包中实际的标签数量
     */
    public int getActualCount() {
        return tags.size();
    }

    @Override
    public String toString() {
        // Numbers are formatted with the default locale, so the digits shown can differ from ASCII
        // on some locales.
        return String.format(Locale.getDefault(),
            "GetRecTagsRsp{uid=%s, totals=%d, index=%d, actualCount=%d, tags=%s}",
            getUidHex(), totals, index, getActualCount(), tags);
    }

    @Override
    public int getPduType() {
        return 0x26;
    }

    /**
     * 录音标签信息类
     */
    public static class RecordTagInfo {
        public final long timestamp;    // 标签时间戳
        public final int type;         // 标签类型
        public final int status;       // 标签状态
        public final byte[] reserved;  // 预留字段

        public RecordTagInfo(long timestamp, int type, int status, byte[] reserved) {
            this.timestamp = timestamp;
            this.type = type;
            this.status = status;
            // Anything other than a 2-byte array is replaced by two zero bytes, so toString can
            // always read reserved[0] and reserved[1].
            this.reserved = reserved != null && reserved.length == 2 ? reserved : new byte[2];
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getType() {
            return type;
        }

        public int getStatus() {
            return status;
        }

        public byte[] getReserved() {
            return reserved;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(),
                "RecordTagInfo{timestamp=%d, type=%d, status=%d, reserved=[%d,%d]}",
                timestamp, type, status, (reserved[0] & 0xFF), (reserved[1] & 0xFF));
        }
    }
}
