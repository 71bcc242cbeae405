/*
 * Reads status from the JSON of a type-1 response; it stays 0 when json is null or lacks the key.
 */
package com.albeto.sdk.proto;

public class HandshakeRsp extends BaseRspPkg {

    public int status;

    //pkgBean
    public HandshakeRsp(byte[] byteArray) throws Exception {
        super(byteArray);

        if (json != null) {
            if (json.has("status")) {
                // getInt throws on a value it cannot convert, which fails construction.
                status = json.getInt("status");
            }
        }
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int getPduType() {
        return 1;
    }

    @Override
    public String toString() {
        return "HandshakeRsp{" +
                "status=" + status +
                "} " + super.toString();
    }
}
