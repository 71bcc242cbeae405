/*
 * Parses the device info response, PDU type 1. Status, a 16-bit port version and the timezone sit
 * at fixed offsets 3, 4 and 6 and are always read. Each later field is read only when the payload
 * is long enough to hold it; otherwise it keeps its default. The version type and number come from
 * the payload's last four bytes, not from a fixed offset.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * DeviceInfos 0x01
 */

public class DeviceInfoRsp extends BaseRsp {
    public final int status;

    public final int portVersion;

    public final int timezone;

    /**
     * The initial values stand whenever the payload is too short: 0 minutes, 1 audio channel, all
     * flags false, type "V" and version 0.
     */
    public int timezoneMin = 0;

    public int audioChannel = 1;

    public boolean supportWifi = false;

    public boolean noNsAgc = false;

    public boolean isOggAudio = false;

    public String versionType = "V";
    public int version = 0;

    public DeviceInfoRsp(byte[] pyload) throws Exception {
        super(pyload);
        status = TntBleCommUtils.getInstance().readInt8(pyload, 3);
        portVersion = TntBleCommUtils.getInstance().readInt16(pyload, 4);
        timezone = TntBleCommUtils.getInstance().readInt8(pyload, 6);
        // Each nested check needs one more byte. A payload of 8 bytes reaches timezoneMin at
        // offset 7, 9 reaches audioChannel at 8, 10 reaches supportWifi at 9, 11 reaches noNsAgc
        // at 10 and 12 reaches isOggAudio at 11.
        if (pyload.length >= 8) {
            timezoneMin = TntBleCommUtils.getInstance().readInt8(pyload, 7);
            if (pyload.length >= 9) {
                audioChannel = TntBleCommUtils.getInstance().readInt8(pyload, 8);
                if (pyload.length >= 10) {
                    // A flag is true only for a byte of exactly 1; any other value reads as false.
                    supportWifi = TntBleCommUtils.getInstance().readInt8(pyload, 9) == 1;
                    if (pyload.length >= 11) {
                        noNsAgc = TntBleCommUtils.getInstance().readInt8(pyload, 10) == 1;
                        if (pyload.length >= 12) {
                            isOggAudio = TntBleCommUtils.getInstance().readInt8(pyload, 11) == 1;
                            // The last four bytes are a type character and a 24-bit little-endian
                            // version, present from 16 bytes on. For example 'V', 0x03, 0x02, 0x01
                            // gives 0x010203 = 66051.
                            if (pyload.length >= 16) {
                                // With exactly 16 bytes, these four are offsets 12 to 15. In a
                                // longer payload they move with the end.
                                versionType = String.valueOf((char) (pyload[pyload.length - 4] & 0xFF));
                                version = ((pyload[pyload.length - 3] & 0xFF))
                                    | ((pyload[pyload.length - 2] & 0xFF) << 8)
                                    | ((pyload[pyload.length - 1] & 0xFF) << 16);
                            }
                        }
                    }
                }
            }
        }
    }

    public int getTimezoneMin() {
        return timezoneMin;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public boolean isNoNsAgc() {
        return noNsAgc;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public int getPortVersion() {
        return portVersion;
    }

    public int getStatus() {
        return status;
    }

    public int getTimezone() {
        return timezone;
    }

    public boolean isOggAudio() {
        return isOggAudio;
    }

    public String getVersionType() {
        return versionType;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(tag + "{status=%d, portVersion=%d, timezone=%d, timezoneMin=%d, audioChannel=%d, supportWifi=%s, noNsAgc=%s, isOggAudio=%s, versionType=%s, version=%d}",
            status,
            portVersion,
            timezone,
            timezoneMin,
            audioChannel,
            supportWifi,
            noNsAgc,
            isOggAudio,
            versionType,
            version);
    }

    @Override
    public int getPduType() {
        return 1;
    }
}
