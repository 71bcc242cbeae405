/*
 * Fixed codes only, protocol 0x1 and request 0x97; it declares no fields and inherits enPkg.
 */
package com.albeto.sdk.proto;

public class OtaFileInfoReq extends BleCommand {
    
    @Override
    public int getBleRequestType() {
        return 0x97;
    }
    
    @Override
    public int getBleProtocolType() {
        return 0x1;
    }
    
    
}
