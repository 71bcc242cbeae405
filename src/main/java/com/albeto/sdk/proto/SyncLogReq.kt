package com.albeto.sdk.proto

/**
 * Does not override enPkg, so request type 108 is sent with only the base encoding.
 */
class SyncLogReq : BleCommand() {
    override val bleProtocolType: Int
        get() = 1
    override val bleRequestType: Int
        get() = 108
}
