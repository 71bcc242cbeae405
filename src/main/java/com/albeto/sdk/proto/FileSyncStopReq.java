/*
 * Builds a type-15 request whose JSON body holds the session id and the scene. A JSONException
 * from put is only logged, and the partly filled object is still returned, so toJson never returns
 * null.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSyncStopReq extends JsonPacket {

  public final long sessionId;
  public final int scene;

  public FileSyncStopReq(long sessionId, int scene) {
    this.sessionId = sessionId;
    this.scene = scene;
  }

  @Override
  public int getType() {
    return 15;
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    try {
      json.put("session", sessionId);
      json.put("scene", scene);
    } catch (JSONException e) {
      BleLogger.error(tag, e, "FileSyncStopReq.getPkgJson");
    }

    return json;
  }

}
