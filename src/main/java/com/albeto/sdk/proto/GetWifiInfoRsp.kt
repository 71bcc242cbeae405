/*
 * Reads response 120 lazily: each getter decodes its field from the raw data on every access,
 * following the layout in the class comment. The SSID occupies a 32-byte slot after its length
 * byte, so the password length is always read at offset 40, however long the SSID is. Null data
 * yields 0 or empty strings.
 */
package com.albeto.sdk.proto

import android.util.Log
import com.torsatec.penblesdk.utils.TntBleCommUtils

/**
 * [3...6]wifiIndex:int32 [7]wifiSSID length:int8 [8...39]wifiSSID:string(32)
 * [40]wifiPassword length:int8 [41...]wifiPassword
 */
class GetWifiInfoRsp(val data: ByteArray?) : BaseRsp(data) {
    companion object {
        private const val TAG: String = "GetWifiInfoRsp"
    }

    val wifiIndex: Long
        get() = if (data == null) 0L else TntBleCommUtils.getInstance().readInt32(data, 3)
    val wifiSSID: String
        get() {
            if (data == null) {
                return ""
            }
            // The length byte is at 7, after 3 leading bytes and the 4-byte index; text starts at
            // 8.
            val parserIndex = 3 + 4
            val length = TntBleCommUtils.getInstance().readInt8(data, parserIndex)
            Log.d(
                TAG,
                "getSyncInIdleWifiConfig getSSID length:[" + length + "] data.size:[" + data.size + "]"
            )
            // A length that runs past the data gives an empty string; e.g. length 10 needs at
            // least 18 bytes.
            if (data.size < parserIndex + 1 + length) {
                return ""
            }
            // Decoded with the platform default charset.
            val ssid = String(data, parserIndex + 1, length)
            Log.d(
                TAG,
                "getSyncInIdleWifiConfig getSSID:offset:[" + (parserIndex + 1) + "] length:[" + length + "] ssid:[" + ssid + "]"
            )
            return ssid
        }
    val wifiPassword: String
        get() {
            if (data == null) {
                return ""
            }
            // 40 = 3 leading bytes + 4-byte index + 1 length byte + 32-byte SSID slot.
            val parserIndex = 3 + 4 + 1 + 32
            val length = TntBleCommUtils.getInstance().readInt8(data, parserIndex)
            Log.d(
                TAG,
                "getSyncInIdleWifiConfig getPwd length:[" + length + "] data.size:[" + data.size + "]"
            )
            // For example, a password length of 8 needs at least 49 bytes.
            if (data.size < parserIndex + 1 + length) {
                return ""
            }
            // Only offset and length are logged here, never the password text.
            val pwd = String(data, parserIndex + 1, length)
            Log.d(
                TAG,
                "getSyncInIdleWifiConfig getPwd offset:[" + (parserIndex + 1) + "] length:[" + length + "]"
            )
            return pwd
        }
    val dataHex: String
        get() = BlePackageUtils.bytesToHex(data)

    override fun getPduType(): Int {
        return 120
    }
}
