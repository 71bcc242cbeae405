/*
 * Abstract base for packets whose body is the JSON text from toJson, prefixed by an 8-byte header
 * built in packHead. Subclasses supply the type and the JSON, and enPkg by default returns that
 * header followed by the body.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import org.json.JSONObject;

public abstract class JsonPacket {
    public final int protocolVersion = WifiAgent.pduVersion;
    public String tag = this.getClass().getSimpleName();

    /**
     * 数据合并
     */
    public byte[] mergeBytes(final byte[]... bytes) {
        return ByteUtils.concatBytes(bytes);
    }

    public byte[] joinBytes(final byte[]... bytes) {
        return ByteUtils.concatBytesWithCrc(bytes);
    }

    public byte[] packHead() {


        String mJson = toJson().toString();
        // The body uses the platform default charset, so both length fields count encoded bytes.
        // For example, a 20-byte body gives a total length of 28.
        byte[] body = mJson.getBytes();
        byte[] head = new byte[0];
        //8 字节长度的消息头: 总长度(body_len + 8), 版本, 消息类型, body_len
        try {
            head = new byte[8];
            int offset = TntBleCommUtils.getInstance().writeInt24(head, 0, body.length + 8);
            offset = TntBleCommUtils.getInstance().writeInt8(head, offset, protocolVersion);
            offset = TntBleCommUtils.getInstance().writeInt16(head, offset, getType());
            TntBleCommUtils.getInstance().writeInt16(head, offset, body.length);
        } catch (Exception e) {
            // If a write throws, the error is logged and the partly written 8-byte header is still
            // joined with the body.
            BleLogger.error(tag + "- packHead : ", e);
        }
        return mergeBytes(head, body);
    }

    public byte[] enPkg() {
        return packHead();
    }


    public abstract int getType();

    public abstract JSONObject toJson();
}
