/*
 * Decodes a speed-test packet. The base class parses a json header, index comes from that json,
 * and the bytes after the header become packData.
 */
package com.albeto.sdk.proto;

import java.util.Arrays;

public class SpeedTestRsp extends BaseRspPkg {

    public int index;
    public byte[] packData;

    public SpeedTestRsp(byte[] data) throws Exception {
        super(data);
        if (null != json) {
            if (json.has("index")) {
                index = json.getInt("index");
            }

            // The payload length is the base-class pduTimestamp minus the header (pkgLength plus 8
            // bytes). For example, pduTimestamp 120 and pkgLength 40 give 72 bytes.
            long declaredLength = pduTimestamp - pkgLength - 8L;
            // The check uses long arithmetic, so a bad value throws instead of overflowing. After
            // it passes, the int cast below fits the packet.
            if (declaredLength < 0 || (long) pkgLength + 8L + declaredLength > data.length) {
                throw new Exception("SpeedTestRsp: invalid data length " + declaredLength + ", packet size " + data.length);
            }
            int dataLength = (int) declaredLength;
            packData = new byte[dataLength];
            System.arraycopy(data, pkgLength + 8, packData, 0, dataLength);
        }
    }

    public int getIndex() {
        return index;
    }

    public byte[] getPackData() {
        return packData;
    }

    @Override
    public String toString() {
        return "SpeedTestRsp{" +
            "index=" + index +
            ", packData=" + Arrays.toString(packData) +
            "} " + super.toString();
    }

    @Override
    public int getPduType() {
        return ProtoConstants.CommandCodes.SPEED_TEST;
    }
}
