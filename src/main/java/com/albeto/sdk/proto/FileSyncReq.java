/*
 * Builds the JSON body of a file sync request, sent as packet type 0xC, carrying a session, a
 * scene and start and end bounds.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSyncReq extends JsonPacket {
    public final long session;
    public final int scene;
    public final int start;
    public final int end;
    
    public FileSyncReq(long session, int scene, int start, int end) {
        this.session = session;
        this.scene = scene;
        this.start = start;
        this.end = end;
    }
    
    @Override
    public int getType() {
        return 0xC;
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("session", session);
            json.put("scene", scene);
            json.put("start", start);
            json.put("end", end);
        } catch (JSONException e) {
            BleLogger.error(tag, e, "FileSyncReq.getPkgJson");
        }
        return json;
    }
    
    
}
