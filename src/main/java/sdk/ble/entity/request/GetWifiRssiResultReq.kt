/*
 * Builds the request packet for type 0x8F with the same layout as the 0x8E request: packHead's
 * header, the index count from toBytes1, then one toBytes4 field per Wi-Fi index in list order;
 * the buffer is logged as hex next to the list.
 */
package sdk.ble.entity.request

import com.albeto.sdk.proto.BleCommand
import com.torsatec.penblesdk.utils.TntBleCommUtils
import sdk.util.Logger

/**
 * @description: 获取wifi rssi最终的结果
 */
class GetWifiRssiResultReq(val wifiIndexList: MutableList<Long>) : BleCommand() {
    companion object {
        const val HOST_GET_IDLE_SYNC_WIFI_RSSI_RESULT_REQ = 0x8F
    }

    override fun getBleProtocolType(): Int {
        return 1
    }

    override fun getBleRequestType(): Int {
        return HOST_GET_IDLE_SYNC_WIFI_RSSI_RESULT_REQ
    }

    override fun enPkg(): ByteArray {
        val pkgHeadBuffer = packHead()
        // An empty header short-circuits encoding, and that empty array is returned unchanged.
        if (pkgHeadBuffer.isEmpty()) {
            return pkgHeadBuffer
        }

        // 添加wifi idx的序列
        val wifiIndexCount = TntBleCommUtils.getInstance().toBytes1(wifiIndexList.size)

        var wifiIndexListBytes = byteArrayOf()
        wifiIndexList.forEach {
            wifiIndexListBytes = byteMergeAll(wifiIndexListBytes, TntBleCommUtils.getInstance().toBytes4(it))
        }

        val buffer = byteMergeAll(pkgHeadBuffer, wifiIndexCount, wifiIndexListBytes)

        val sb = StringBuffer()
        buffer.forEach {
            sb.append(String.format("%02X ", it))
        }

        Logger.i("GetWifiRssiResultReq: wifiIndexList=${wifiIndexList}, buffer=[${sb}]")

        return buffer
    }
}
