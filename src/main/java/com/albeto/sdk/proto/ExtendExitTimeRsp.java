/*
 * Takes status from the JSON body the base class parses; when that body is absent or has no status
 * key, status stays 0.
 */
package com.albeto.sdk.proto;

public class ExtendExitTimeRsp extends BaseRspPkg {
    public int status;
    public ExtendExitTimeRsp(byte[] data) throws Exception {
        super(data);
        if (json != null && json.has("status")) {
            status = json.getInt("status");
        }
    }

    @Override
    public int getPduType() {
        return 16;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ExtendExitTimeRsp{" +
                ", status=" + status +
                "} " + super.toString();
    }
}
