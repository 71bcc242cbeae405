/*
 * Stateless: protocol 1 and request type 7 are all it contributes, and BleCommand supplies the
 * packing.
 */
package com.albeto.sdk.proto;

/**
 * 只含包头的请求
 */

public class ResetPasswordReq extends BleCommand {

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 7;
    }
}
