/*
 * Carries a session id and a scene number as a JSON packet of type 14. toJson builds a new object
 * on each call.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDeleteRequest extends JsonPacket {

    private final long sessionId;
    private final int sceneType;

    public FileDeleteRequest(long sessionId, int scene) {
        this.sessionId = sessionId;
        this.sceneType = scene;
    }

    @Override
    public int getType() {
        return 14;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("session", sessionId);
            object.put("scene", sceneType);
        } catch (JSONException e) {
            BleLogger.error(tag,e, "FileDeleteReq.getPkgJson");
        }
        return object;
    }
}
