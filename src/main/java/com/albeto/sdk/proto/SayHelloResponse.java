/*
 * Parses a hello response on top of BaseRspPkg, taking an optional token and protocol version from
 * the JSON it holds.
 */
package com.albeto.sdk.proto;

import org.json.JSONObject;

public class SayHelloResponse extends BaseRspPkg {
    private String token;
    private int protocolVersion = 0;

    /**
     * Reads from the json field inherited from BaseRspPkg. A missing token stays null.
     */
    public SayHelloResponse(byte[] msgBytes) throws Exception {
        super(msgBytes);
        if (json != null && json.has("token")) {
            token = json.getString("token");
        }
        // Missing JSON or a missing pVer key leaves the protocol version at 0.
        if (json != null && json.has("pVer")) {
            protocolVersion = json.getInt("pVer"); // protocol version
        } else {
            protocolVersion = 0; // default version
        }
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int getPduType() {
        return 2;
    }

    @Override
    public String toString() {
        return "SayHelloRsp{" +
                "token='" + token + '\'' +
                '}' + " " + super.toString();
    }
}
