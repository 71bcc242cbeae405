/*
 * Wraps a response with PDU type 0x6C that carries a device name after a 3-byte header. getName
 * logs the raw bytes as hex and decodes the name up to the first zero byte.
 */
package com.albeto.sdk.proto

import android.util.Log

class GetBleDeviceNameRsp(data: ByteArray) : BaseRsp(data) {

    val payload: ByteArray = data


    fun getName(): String {
        // Starts as the length of everything after the header, so a payload with no zero byte
        // yields the whole tail.
        var i = payload.size - 3

        val buffer = StringBuffer()
        for (b in payload) {
            buffer.append(String.format("%02X ", b))
        }
        Log.d(TAG, "getName buffer: [$buffer]")
        // the name follows the 3-byte header and ends at the first zero byte
         for ( j in 3 ..payload.size - 1) {
            if (payload[j].toInt() == 0) {
                Log.d(TAG, "i = $j")
                i = j-3
                break
            }
        }
        // For a payload of 3 header bytes followed by 41 42 00 00, the first zero is at j=5, so
        // i=2 and the name is "AB". The bytes are decoded with the platform default charset.
        return String(payload, 3, i)
    }

    override fun getPduType() = 0x6C

    companion object {
        const val TAG = "GetBleDeviceNameRsp"
    }
}
