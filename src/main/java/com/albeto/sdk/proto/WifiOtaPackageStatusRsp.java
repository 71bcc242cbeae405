/*
 * Reads an OTA package status and uid from the JSON body parsed by BaseRspPkg; missing keys or
 * absent JSON leave them at 0.
 */
package com.albeto.sdk.proto;

public class WifiOtaPackageStatusRsp extends BaseRspPkg {
    public int status;
    public int uid;

    public WifiOtaPackageStatusRsp(byte[] bytes) throws Exception {
        super(bytes);
        // The key names status and uid must match the JSON exactly; a non-integer value throws out
        // of the constructor.
        if (json != null) {
            if (json.has("status")) {
                status = json.getInt("status");
            }
            if (json.has("uid")) {
                uid = json.getInt("uid");
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "WifiOTAPackageRsp{" +
                "status=" + status +
                ", uid=" + uid+
                '}' + " " + super.toString();
    }

    @Override
    public int getPduType() {
        return 22;
    }
}
