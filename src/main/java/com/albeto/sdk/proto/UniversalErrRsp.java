/*
 * Generic error reply whose cmd and status come from the inherited json object; a null object or
 * an absent key leaves the field at 0.
 */
package com.albeto.sdk.proto;

/**
 * @description: 错误码响应
 */
public class UniversalErrRsp extends BaseRspPkg {

    public int cmd;//请求指令
    public int status;//状态

    public UniversalErrRsp(byte[] bytes) throws Exception {
        super(bytes);

        if (json == null) {
            return;
        }

        if (json.has("cmd")) {
            this.cmd = json.getInt("cmd");
        }

        if (json.has("status")) {
            this.status = json.getInt("status");
        }
    }

    public int getCmd() {
        return cmd;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "UniversalErrRsp{" +
                "cmd=" + cmd +
                "status=" + status +
                "} " + super.toString();
    }

    @Override
    public int getPduType() {
        // Reports PDU type 0, unlike the nonzero codes of the other replies here.
        return 0;
    }
}
