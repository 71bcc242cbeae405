package com.albeto.sdk.proto

class StatusReq : BleCommand() {
    override val bleProtocolType: Int
        get() = 1
    override val bleRequestType: Int
        get() = 128

    override fun enPkg(): ByteArray {
        //head
        val fix = packHead()
        if (fix.size <= 0) {
            return fix
        }
        // Only the head is sent; this request has no payload.
        return byteMergeAll(fix)
    }

}
