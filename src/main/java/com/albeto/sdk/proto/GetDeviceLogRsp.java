/*
 * Decodes a device-log packet. The base class parses a json header and sets pkgLength. This class
 * reads offset and length from that json, then copies length raw bytes that follow the header into
 * data.
 */
package com.albeto.sdk.proto;

public class GetDeviceLogRsp extends BaseRspPkg {
    public int offset;
    public int length;
    public byte[] data;

    public GetDeviceLogRsp(byte[] data) throws Exception {
        super(data);
        // With no json, offset and length stay 0 and data stays null. A json without a length key
        // yields an empty array.
        if (null != json) {
            if (json.has("offset")) {
                offset = json.getInt("offset");
            }
            if (json.has("length")) {
                length = json.getInt("length");
            }

            // The check uses long arithmetic so a large length cannot overflow int. The bytes
            // start at pkgLength + 8, so pkgLength 20 and length 100 need a packet of at least 128
            // bytes.
            if (length < 0 || (long) pkgLength + 8L + length > data.length) {
                throw new Exception("GetDeviceLogRsp: invalid length " + length + ", packet size " + data.length);
            }
            this.data = new byte[length];
            System.arraycopy(data, pkgLength + 8, this.data, 0, length);
        }
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GetDeviceLogRsp{" +
            "offset=" + offset +
            ", length=" + length +
            "} " + super.toString();
    }

    @Override
    public int getPduType() {
        return ProtoConstants.CommandCodes.DEVICE_LOG;
    }
}
