/*
 * Builds the JSON body of the device log command, carrying one operate flag.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceLogReq extends JsonPacket {
    public final int operate;

    public GetDeviceLogReq(boolean deleteAfterGenerate) {
        // true becomes 1 and false becomes 0.
        this.operate = deleteAfterGenerate ? 1 : 0;
    }


    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("operate", operate);
        } catch (JSONException e) {
            // A failed put is logged and the object is still returned, without the operate key.
            BleLogger.error(tag,e, "GetDeviceLogReq.getPkgJson");
        }
        return object;
    }

    @Override
    public int getType() {
        return ProtoConstants.CommandCodes.DEVICE_LOG;
    }
}
