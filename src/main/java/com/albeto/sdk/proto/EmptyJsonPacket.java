/*
 * Packet of type 0x03 whose JSON body is always a new, empty JSONObject.
 */
package com.albeto.sdk.proto;

import org.json.JSONObject;

public class EmptyJsonPacket extends JsonPacket {

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public int getType() {
        return 0x03;
    }

}
