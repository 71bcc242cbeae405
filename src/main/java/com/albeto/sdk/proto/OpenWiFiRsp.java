package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** BLE response 0x0A — status and, when present, an 8-byte ASCII Wi-Fi password. */
public class OpenWiFiRsp extends BaseRsp {
    public final int status;
    public final String wifiPass;

    public OpenWiFiRsp(byte[] data) throws Exception {
        super(data);
        status = TntBleCommUtils.getInstance().readInt8(data, 3);
        // Frames of 4 to 11 bytes leave the password null, the same result as a frame without one.
        if (data != null && data.length >= 12) {
            wifiPass = new String(data, 4, 8, StandardCharsets.US_ASCII);
        } else {
            wifiPass = null;
        }
    }

    public int getStatus() {
        return status;
    }

    /** @return password from bytes 4..11, or null when the frame is shorter than 12 bytes */
    public String getWifiPass() {
        return wifiPass;
    }

    @Override
    public int getPduType() {
        return 0x0A;
    }

    @Override
    public String toString() {
        // The password is never printed. It shows only as "***" or "null".
        return String.format(
                Locale.getDefault(),
                "OpenWiFiRsp{status=%d, wifiPass=%s} ",
                status, wifiPass == null ? "null" : "***");
    }
}
