/*
 * Base for outgoing BLE packets. Each subclass supplies a protocol type and a request type, and
 * enPkg turns the command into bytes. By default those bytes are only the header that packHead
 * builds.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * ble 发送数据抽象类
 *
 */

public abstract class BleCommand {
    public String tag = this.getClass().getSimpleName();

    /**
     * for easy to use
     */
    public byte[] byteMergeAll(byte[]... bytes) {
        return ByteUtils.concatBytes(bytes);
    }

    /**
     * 数据转byte
     */
    public byte[] enPkg() {
        return packHead();
    }

    /**
     * BLE数据包 包头
     */
    public byte[] packHead() {
        // The empty array is the result for protocol types not listed below. Subclass enPkg
        // methods treat a length of 0 as "no header" and return it unchanged.
        byte[] header = new byte[0];
        try {
            // Protocol types 2, 3 and 5 get five bytes: the type, then a 32-bit -1. Type 1 gets
            // three bytes: the type, then the 16-bit request type, e.g. 1 then 138.
            switch (getBleProtocolType()) {
                case 2:
                case 3:
                case 5:
                    header = new byte[5];
                    // writeInt8 returns the next free offset, which the second write uses.
                    int offset = TntBleCommUtils.getInstance().writeInt8(header, 0,
                        getBleProtocolType());
                    TntBleCommUtils.getInstance().writeInt32(header, offset, -1L);
                    break;
                case 1:
                    header = new byte[3];
                    offset = TntBleCommUtils.getInstance().writeInt8(header, 0,
                        getBleProtocolType());
                    TntBleCommUtils.getInstance().writeInt16(header, offset, getBleRequestType());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A failed write is only logged; the header array is still returned.
            BleLogger.error(tag + "- packHead : ", e);
        }
        return header;
    }

    public abstract int getBleProtocolType();

    public abstract int getBleRequestType();
}
