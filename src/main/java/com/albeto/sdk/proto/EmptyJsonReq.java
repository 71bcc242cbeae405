/*
 * A type-16 JSON request whose toJson returns a new empty object each time.
 */
package com.albeto.sdk.proto;

import org.json.JSONObject;

public class EmptyJsonReq extends JsonPacket {
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public int getType() {
        return 16;
    }
}
