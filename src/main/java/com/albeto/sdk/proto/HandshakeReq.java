/*
 * Builds the type-1 handshake JSON, which holds a token padded to 32 characters and the creation
 * time in seconds.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeReq extends JsonPacket {

    public final String token;
    public final int stamp;

    public HandshakeReq(String token) {

        // Pad the token with '0' up to 32 characters
        if (token.length() < 32) {
            StringBuilder tokenBuilder = new StringBuilder();
            for (int i = 0; i < 32 - token.length(); i++) {
                tokenBuilder.append('0');
            }
            token = token + tokenBuilder.toString();
        }

        this.token = token;
        stamp = (int) (System.currentTimeMillis() / 1000);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", token);
            obj.put("stamp", stamp);
        } catch (JSONException e) {
            BleLogger.error(tag, e, "HandshakeReq.getPkgJson");
        }
        return obj;
    }
}
