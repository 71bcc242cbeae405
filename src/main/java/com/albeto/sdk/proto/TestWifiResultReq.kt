/*
 * Builds request 124 for one stored Wi-Fi index, laid out like request 123: the packed head
 * followed by wifiIndex from toBytes4. The buffer is logged in hex.
 */
package com.albeto.sdk.proto

import android.util.Log
import com.torsatec.penblesdk.utils.TntBleCommUtils

class TestWifiResultReq(val wifiIndex: Long) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 124
    override fun enPkg(): ByteArray {
        //Head
        val fix: ByteArray = packHead()
        // An empty head returns immediately, with no payload and no log.
        if (fix.size <= 0) {
            return fix
        }
        // wifiIndex
        val _wifiIndex: ByteArray = TntBleCommUtils.getInstance().toBytes4(wifiIndex)
        val buffer: ByteArray =
                byteMergeAll(fix, _wifiIndex)
        //Data Hex
        val sb = StringBuffer()
        // Formats each byte as two uppercase hex digits and a space; e.g. 0x1F becomes "1F ".
        for (i in buffer.indices) {
            sb.append(String.format("%02X ", buffer[i]))
        }
        Log.d("TestWifiResultReq", "TestWifiResultReq buffer: [" + sb + "]")
        return buffer
    }
}
