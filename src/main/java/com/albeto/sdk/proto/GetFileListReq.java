/*
 * Builds a type-11 JSON request carrying uid, start and a single flag; the constructor turns the
 * flag into 1 or 0, so the JSON holds a number.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFileListReq extends JsonPacket {
    public final long uid;
    public final long start;
    public final int single;

    public GetFileListReq(long uid,long start,boolean single) {
        this.uid = uid;
        this.start = start;
        this.single = single?1:0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("uid", uid);
            res.put("start", start);
            res.put("single", single);
        } catch (JSONException e) {
            // A put failure is only logged, so the caller still gets the object, possibly without
            // the later keys.
            BleLogger.error(tag,e,"GetFileListReq.getPkgJson");
        }
        return res;
    }

    @Override
    public int getType() {
        return 11;
    }
}
