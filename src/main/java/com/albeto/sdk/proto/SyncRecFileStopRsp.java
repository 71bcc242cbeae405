/*
 * Represents the PDU type 30 reply, which carries no fields beyond what the base class parses.
 */
package com.albeto.sdk.proto;

public class SyncRecFileStopRsp extends BaseRsp {
    public SyncRecFileStopRsp(byte[] bytes) throws Exception {
        super(bytes);
    }

    @Override
    public String toString() {
        return "SyncRecFileStopRsp{}";
    }

    @Override
    public int getPduType() {
        return 30;
    }
}
