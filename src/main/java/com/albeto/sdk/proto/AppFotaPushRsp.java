/*
 * Decodes response PDU 0x32 from a raw frame: a 32-bit uid at offset 3, then a status whose width
 * depends on frame length, and, in longer frames, an optional version string and a silent flag.
 * All fields are set once in the constructor and only read afterwards.
 */
package com.albeto.sdk.proto;

import com.google.gson.annotations.SerializedName;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class AppFotaPushRsp extends BaseRsp {
    @SerializedName("uid")
    private final long uid;
    @SerializedName("status")
    private final int status;

    @SerializedName("versionName")
    private String  versionName = "";

    @SerializedName("isSilent")
    private boolean isSilent = false;

    public AppFotaPushRsp(byte[] data) throws Exception {
        super(data);
        uid = TntBleCommUtils.getInstance().readInt32(data,3);
        // Frames under 10 bytes carry a 16-bit status in bytes 7-8 and nothing more, so
        // versionName stays empty and isSilent false.
        if (data.length < 10){
            status = TntBleCommUtils.getInstance().readInt16(data,7);
        } else {
            status = TntBleCommUtils.getInstance().readInt8(data,7);
            int verStartIndex=8;
            // From 12 bytes on, byte 8 becomes one character and bytes 9-11 a 24-bit code padded
            // to four digits, so a code of 12 appends 0012. The flag then moves to byte 12.
            if(data.length >= 12){
                versionName = new String(data,8,1);
                long versionCode = TntBleCommUtils.getInstance().readInt24(data,9);
                versionName += String.format(Locale.getDefault(),"%04d", versionCode);
                verStartIndex=12;
            }
            // For 10- or 11-byte frames verStartIndex stays 8, so byte 8 is read as the silent
            // flag.
            if(data.length > verStartIndex){
                isSilent = TntBleCommUtils.getInstance().readInt8(data,verStartIndex) != 0;
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isSilent() {
        return isSilent;
    }

    @Override
    public int getPduType() {
        return 0x32;
    }


    @Override
    public String toString() {
        return "AppFotaPushRsp{" +
                "uid=" + uid +
                ", status=" + status +
                ", versionName='" + versionName + '\'' +
                ", isSilent=" + isSilent +
                '}';
    }
}
