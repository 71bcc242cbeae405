package com.albeto.sdk.proto

/**
 * Does not override enPkg. Request type 145 matches StopSyncDeviceLogFileRsp.
 */
class StopSyncDeviceLogFileReq : BleCommand() {
    override val bleProtocolType: Int
        get() = 1
    override val bleRequestType: Int
        get() = 145
}
