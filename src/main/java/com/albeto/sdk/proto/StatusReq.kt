/*
 * Builds request 128 with no payload; only the packed head is sent, passed through byteMergeAll.
 */
package com.albeto.sdk.proto

class StatusReq : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 128

    override fun enPkg(): ByteArray {
        //head
        val fix = packHead()
        if (fix.size <= 0) {
            return fix
        }
        return byteMergeAll(fix)
    }

}
