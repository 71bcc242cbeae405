/*
 * Request type 145, declaring only protocol and request type and leaving encoding to BleCommand.
 */
package com.albeto.sdk.proto

class StopSyncDeviceLogFileReq : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 145
}
