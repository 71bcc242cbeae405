/*
 * Request with type 102 and protocol 1, packed by the inherited enPkg.
 */
package com.albeto.sdk.proto;

public class BleSimpleReq extends BleCommand {

    @Override
    public int getBleRequestType() {
        return 102;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }
}
