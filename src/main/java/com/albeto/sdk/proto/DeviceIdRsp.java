/*
 * Keeps the whole PDU type 130 frame as a hex string and derives a device id from it by dropping
 * the header and any trailing zero bytes.
 */
package com.albeto.sdk.proto;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceIdRsp extends BaseRsp {

    public String oriByteStr;
    public DeviceIdRsp(byte[] bytes, int offset) throws Exception {
        super(bytes);
        oriByteStr = ByteUtils.bytesToHex(bytes);
    }

    /**
     * Removes trailing "00" pairs, e.g. "6162000000" becomes "6162"; for even-length hex the
     * removed run always starts on a byte boundary.
     */
    public String stripPadding(String input) {
        String regex = "(?:00)+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return input.substring(0, matcher.start());
        } else {
            return input;
        }
    }
    public String getDeviceId() {
        // skip the 3-byte header (6 hex chars)
        if (oriByteStr.length() > 6) {
            // Lowercases before stripping; a frame of 3 bytes or fewer yields an empty id.
            return stripPadding(oriByteStr.substring(6).toLowerCase());
        }
        return "";
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "oriByteStr = [%s] " +
                "SetSoundPlusKeyRsp{" +
                "} ", oriByteStr);
    }

    @Override
    public int getPduType() {
        return 130;
    }
}
