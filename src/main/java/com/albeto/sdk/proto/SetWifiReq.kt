/*
 * Builds request 121, which writes Wi-Fi settings. After the packed head come operation,
 * wifiIndex, then the SSID and then the password, each as a length followed by a zero-padded
 * 32-byte slot. The fixed slots keep every field at a known offset whatever the text length,
 * matching the layout GetWifiInfoRsp reads.
 */
package com.albeto.sdk.proto

import android.util.Log
import com.torsatec.penblesdk.utils.TntBleCommUtils

/**
 * [0]operation:int8  [1...4]wifiIndex:int32  [5]wifiSSID length:int8  [6...37]wifiSSID:string 32
 * [38]wifiPassword length:int8  [39...70]wifiPassword:string 32
 */
class SetWifiReq(val operation: Int, val wifiIndex: Long, val wifiSSID: String, val wifiPassword: String) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 121
    override fun enPkg(): ByteArray {
        //head
        val fix: ByteArray = packHead()
        if (fix.size <= 0) {
            return fix
        }
        // The password is left out of this log line.
        Log.d(
                "SetWifiReq", "SetWifiReq params:" +
                " operation:[" + operation + "] wifiIndex:[" + wifiIndex + "] wifiSSID:[" + wifiSSID + "]"
        )
        //data
        //operation
        val _operation: ByteArray = TntBleCommUtils.getInstance().toBytes1(operation)
        // wifiIndex
        val _wifiIndex: ByteArray = TntBleCommUtils.getInstance().toBytes4(wifiIndex)
        //wifiSSID
        val _wifiSSID = wifiSSID.toByteArray()
        // The check counts UTF-8 bytes, not characters, so multi-byte text can fail with fewer
        // than 32 characters; require throws IllegalArgumentException before any buffer is built.
        require(_wifiSSID.size <= 32) { "wifiSSID exceeds 32 bytes (" + _wifiSSID.size + ")" }
        val _wifiSSIDLen: ByteArray = TntBleCommUtils.getInstance().toBytes1(_wifiSSID.size)
        // The unused tail stays zero; e.g. a 5-byte SSID fills slots 0 to 4 and leaves 27 zero
        // bytes.
        val _wifiSSIDBytes = ByteArray(32)
        System.arraycopy(_wifiSSID, 0, _wifiSSIDBytes, 0, _wifiSSID.size)
        //wifiPassword
        val _wifiPassword = wifiPassword.toByteArray()
        require(_wifiPassword.size <= 32) { "wifiPassword exceeds 32 bytes (" + _wifiPassword.size + ")" }
        val _wifiPasswordLen: ByteArray = TntBleCommUtils.getInstance().toBytes1(_wifiPassword.size)
        val _wifiPasswordBytes = ByteArray(32)
        System.arraycopy(_wifiPassword, 0, _wifiPasswordBytes, 0, _wifiPassword.size)
        // Per the class comment, the payload spans indices 0 to 70 after the head.
        var buffer: ByteArray = byteMergeAll(
                fix,
                _operation,
                _wifiIndex,
                _wifiSSIDLen,
                _wifiSSIDBytes,
                _wifiPasswordLen,
                _wifiPasswordBytes
        )
        Log.d("SetWifiReq", "SetWifiReq length: [" + buffer.size + "]")
        return buffer
    }


}
