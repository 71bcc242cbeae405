/*
 * Decodes the pdu 141 reply. Four status bytes at offsets 3 to 6 are copied into rawStatus and
 * logged in hex, and the getter hands out only copies.
 */
package com.albeto.sdk.proto;

import java.util.Locale;

/**
 * 获取设备状态应答
 */
public class GetDeviceStatusRsp extends BaseRsp {
    public final byte[] rawStatus;

    public GetDeviceStatusRsp(byte[] data) throws Exception {
        super(data);

        // The length is checked before the copy, so a short packet fails with a message rather
        // than an index error. Seven bytes is offset 3 plus the four status bytes.
        if (data.length < 7) {
            throw new Exception("GetDeviceStatusRsp: data length insufficient, expected at least 7 bytes, got " + data.length);
        }
        
        // 状态数据从 data[3] 开始，总共 4 字节
        rawStatus = new byte[4];
        for (int i = 0; i < 4; i++) {
            rawStatus[i] = data[3 + i];
        }

        // & 0xFF maps each signed byte to 0–255 so %02X prints two digits; for example, byte -1
        // prints as FF.
        BleLogger.debug(tag, "Device status received: rawStatus=[%02X,%02X,%02X,%02X]", 
                rawStatus[0] & 0xFF, rawStatus[1] & 0xFF, 
                rawStatus[2] & 0xFF, rawStatus[3] & 0xFF);
    }

    /**
     * 获取原始状态数据
     */
    public byte[] getRawStatus() {
        // A clone is returned, so callers cannot change the stored status bytes.
        return rawStatus.clone();
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "GetDeviceStatusRsp{rawStatus=[%02X,%02X,%02X,%02X]}",
                rawStatus[0] & 0xFF, rawStatus[1] & 0xFF, rawStatus[2] & 0xFF, rawStatus[3] & 0xFF
        );
    }

    @Override
    public int getPduType() {
        return 141;
    }
}
