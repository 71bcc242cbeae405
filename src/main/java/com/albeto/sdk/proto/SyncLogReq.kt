/*
 * Request type 108 with no payload fields, leaving encoding to BleCommand.
 */
package com.albeto.sdk.proto

class SyncLogReq : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 108
}
