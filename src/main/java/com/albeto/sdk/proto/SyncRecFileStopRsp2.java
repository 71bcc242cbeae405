/*
 * Checks that a frame is type 138 and keeps that same array in rawBytes; toString prints no field.
 */
package com.albeto.sdk.proto;

public class SyncRecFileStopRsp2 extends BaseRsp {

    public byte[] rawBytes;

    public SyncRecFileStopRsp2(byte[] pkg) throws Exception {
        super(pkg);
        rawBytes = pkg;
    }

    @Override
    public int getPduType() {
        return 138;
    }

    @Override
    public String toString() {
        return "SyncRecFileStopRsp{" +
                '}';
    }
}
