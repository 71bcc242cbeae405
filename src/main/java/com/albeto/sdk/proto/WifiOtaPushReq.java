/*
 * Carries a file's size, version, CRC and uid as a JSON packet of type 20. The four values are
 * fixed at construction, and toJson writes them as numbers each time it is called.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiOtaPushReq extends JsonPacket {
    public final int fileSize;
    public final int version;
    public final int crc;
    public final int uid;

    /**
     * There is no range check: any int is accepted for each value and written unchanged.
     */
    public WifiOtaPushReq(int fileSize, int version, int crc,int uid) {
        this.fileSize = fileSize;
        this.version = version;
        this.crc = crc;
        this.uid = uid;
    }

    @Override
    public int getType() {
        return 20;
    }

    /**
     * The keys "filesize" and "ver" differ from the field names. If a put fails, it is logged and
     * the object is returned holding only the keys written so far.
     */
    @Override
    public JSONObject toJson() {
        JSONObject pkgJson = new JSONObject();
        try {
            pkgJson.put("filesize", fileSize);
            pkgJson.put("ver", version);
            pkgJson.put("crc", crc);
            pkgJson.put("uid", uid);
        } catch (JSONException e) {
            BleLogger.error(tag,e,"WifiOtaPushReq.getPkgJson");
        }
        return pkgJson;
    }
}
