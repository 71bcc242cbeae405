/*
 * Wraps a Wi-Fi close response and takes its status from the inherited json object.
 */
package com.albeto.sdk.proto;

public class WifiCloseRsp extends BaseRspPkg {

    //状态，默认 0
    public int status = 0;

    @SuppressWarnings("all")
    public WifiCloseRsp(byte[] pkg) throws Exception {
        super(pkg);

        // Status stays 0 when there is no JSON body or the body lacks a status key.
        if (json != null && json.has("status")) {
            status = json.getInt("status");
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "WifiCloseRsp{" +
                "status=" + status +
                "} " + super.toString();
    }

    @Override
    public int getPduType() {
        return 4;
    }

}
