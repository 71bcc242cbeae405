/*
 * Parses a device's reply to a settings request into a 2-byte type code and a 4-byte value, read
 * at fixed offsets 3 and 5 after BaseRsp has taken the raw bytes, and reports PDU type 8 for
 * dispatch.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 设置类型通用响应包，用于接收设备对设置请求的响应
 */
public class CommonSettingsRsp extends BaseRsp {

    // 设置类型标识（2字节）
    public final int type;

    // 响应值（4字节，长整型）
    public final long value;

    /**
     * 构造函数
     * @param respData 原始响应数据字节数组
     * @throws Exception 解析过程中可能抛出的异常
     */
    public CommonSettingsRsp(byte[] respData) throws Exception {
        // 调用父类构造函数
        super(respData);

        // 解析设置类型（从偏移量3开始读取2字节）
        type = TntBleCommUtils.getInstance().readInt16(respData, 3);
        // 解析响应值（从偏移量5开始读取4字节长整型）
        value = TntBleCommUtils.getInstance().readInt32(respData, 5);
    }

    /**
     * 从字节数组中读取16位短整型（2字节）
     * @param buffer 字节数组
     * @param index 起始索引
     * @return 解析后的短整型值
     */
    public final short readShort(byte[] buffer, int index) {
        // Little-endian: the byte at index is the low byte and the one after it the high byte, so
        // {0x34, 0x12} gives 0x1234.
        return (short)(
                ((buffer[index + 1] << 8)  & 0xFF00 | (buffer[index] & 0xFF))
        );
    }



    /**
     * 获取设置类型标识
     * @return 设置类型
     */
    public int getType() {
        return type;
    }

    /**
     * 获取响应值
     * @return 响应值结果（long类型）
     */
    public long getValue() {
        return value;
    }

    /**
     * 重写toString方法，方便打印对象信息
     * @return 包含所有字段值的字符串
     */
    @Override
    public String toString() {
        return "CommonSettingsRsp{" +
                "type=" + type +          // 设置类型
                ", value=" + value +      // 响应值结果
                '}';
    }

    /**
     * Fixed PDU type that dispatch uses to pick this class for a reply.
     */
    @Override
    public int getPduType() {
        return 8;
    }
}
