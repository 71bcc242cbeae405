/*
 * Builds a rename request with protocol 1 and type 107. The header is followed by the name in a
 * zero-filled 32-byte field, and the packet is logged as hex. GetBleDeviceNameRsp reads a name up
 * to its first zero byte.
 */
package com.albeto.sdk.proto

import android.util.Log

class SetBleNameReq(val name: String) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 107

    override fun enPkg(): ByteArray {

        val pkg: ByteArray = packHead()

        if (pkg.size > 0) {
            val TAG = "GetBleDeviceNameRsp"
            // toByteArray encodes as UTF-8, so the name must fit in 32 bytes, not 32 characters. A
            // name of exactly 32 bytes leaves no terminating zero.
            val tempData: ByteArray = name.toByteArray()
            // the name is sent zero-padded in a fixed 32-byte field
            val nameBytes: ByteArray = ByteArray(32)
            System.arraycopy(tempData, 0, nameBytes, 0, tempData.size)
            for (i in tempData.size..nameBytes.size - 1) {
                nameBytes[i] = 0
            }
            val res: ByteArray = byteMergeAll(pkg, nameBytes)
            val buffer = StringBuffer()
            for (b in res) {
                buffer.append(String.format("%02X ", b))
            }
            Log.d(TAG, "setName buffer: [$buffer]")
            return res
        } else return pkg

    }
}
