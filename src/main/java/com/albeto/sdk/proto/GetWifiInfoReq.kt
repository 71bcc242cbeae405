/*
 * Builds request 120, which asks for stored Wi-Fi settings by index: the packed head followed by
 * wifiIndex from toBytes4. The whole buffer is logged as hex before it is returned.
 */
package com.albeto.sdk.proto

import android.util.Log
import com.torsatec.penblesdk.utils.TntBleCommUtils

class GetWifiInfoReq(val wifiIndex: Long) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 120
    override fun enPkg(): ByteArray {
        //head
        val fix: ByteArray = packHead()
        // An empty head is returned unchanged, skipping both the payload and the log line.
        if (fix.size <= 0) {
            return fix
        }
        // wifiIndex
        val _wifiIndex: ByteArray = TntBleCommUtils.getInstance().toBytes4(wifiIndex)
        val buffer: ByteArray =
                byteMergeAll(fix, _wifiIndex)
        val sb = StringBuffer()
        // Each byte prints as two uppercase hex digits and a space; e.g. 0x7F becomes "7F ".
        for (i in buffer.indices) {
            sb.append(String.format("%02X ", buffer[i]))
        }
        Log.d("GetWifiInfoReq", "GetWifiInfoReq buffer: [" + sb + "]")
        return buffer
    }
}
