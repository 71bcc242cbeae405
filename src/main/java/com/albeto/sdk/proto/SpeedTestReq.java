/*
 * Builds the speed-test json packet. Operate is stored as 1 for true and 0 for false, and toJson
 * writes it with the pack size under the keys operate and pack_size.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestReq extends JsonPacket {
    public final int operate;
    public final int packSize;

    public SpeedTestReq(boolean operate, int packSize) {
        this.operate = operate ? 1 : 0;
        this.packSize = packSize;
    }

    @Override
    public int getType() {
        return ProtoConstants.CommandCodes.SPEED_TEST;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("operate", operate);
            json.put("pack_size", packSize);
        } catch (JSONException e) {
            // A JSONException is logged and the partly filled json is still returned, so callers
            // always receive an object.
            BleLogger.error(tag, e, "SpeedTestReq.getPkgJson");
        }
        return json;
    }
}
