/*
 * Builds a request with protocol 1 and type 125 that deletes entries by index. It appends a
 * one-byte count to the header, then each index as four bytes, and logs the packet as hex.
 */
package com.albeto.sdk.proto

import android.util.Log

import com.torsatec.penblesdk.utils.TntBleCommUtils

class DeleteWifiReq(val indexes: List<Long>) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 125

    override fun enPkg(): ByteArray {
        val pkg: ByteArray = packHead()
        // When packHead yields nothing, no body is appended.
        if (pkg.isEmpty()) {
            return pkg
        }

        // For indexes [3, 7], the body after the header is one count byte followed by two 4-byte
        // fields, 9 bytes in all.
        var res: ByteArray = byteMergeAll(pkg, TntBleCommUtils.getInstance().toBytes1(indexes.size))
        for (index in indexes) {
            res = byteMergeAll(res, TntBleCommUtils.getInstance().toBytes4(index))
        }

        // debug log
        val TAG = "DeleteWifiReq"
        val buffer = StringBuffer()
        for (b in res) {
            buffer.append(String.format("%02X ", b))
        }
        Log.d(TAG, "DeleteWifiReq [${res.size}] buffer: [$buffer]")


        return res
    }
}
