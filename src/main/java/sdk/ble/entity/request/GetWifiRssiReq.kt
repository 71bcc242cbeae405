/*
 * Builds the outgoing request packet for type 0x8E: the shared header from packHead, then a Wi-Fi
 * index count from toBytes1, then one toBytes4 field per index in list order, with the whole
 * buffer logged as hex before it is returned.
 */
package sdk.ble.entity.request

import com.albeto.sdk.proto.BleCommand
import com.torsatec.penblesdk.utils.TntBleCommUtils
import sdk.util.Logger

/**
 * @description: 获取wifi rssi的请求指令，开始获取
 */
class GetWifiRssiReq(val wifiIndexList: MutableList<Long>) : BleCommand() {
    companion object {
        const val HOST_GET_IDLE_SYNC_WIFI_RSSI_REQ = 0x8E
    }

    override fun getBleProtocolType(): Int {
        return 1
    }

    override fun getBleRequestType(): Int {
        return HOST_GET_IDLE_SYNC_WIFI_RSSI_REQ
    }

    override fun enPkg(): ByteArray {
        val pkgHeadBuffer = packHead()
        // An empty header is passed straight back, so no body is appended and the caller gets an
        // empty packet.
        if (pkgHeadBuffer.isEmpty()) {
            return pkgHeadBuffer
        }

        // 添加wifi idx的序列
        val wifiIndexCount = TntBleCommUtils.getInstance().toBytes1(wifiIndexList.size)
        var wifiIndexListBytes = byteArrayOf()
        wifiIndexList.forEach {
            wifiIndexListBytes = byteMergeAll(wifiIndexListBytes, TntBleCommUtils.getInstance().toBytes4(it))
        }

        // Wire order is header, count field, then the index fields.
        val buffer = byteMergeAll(pkgHeadBuffer, wifiIndexCount, wifiIndexListBytes)

        val sb = StringBuffer()
        buffer.forEach {
            sb.append(String.format("%02X ", it))
        }

        Logger.i("GetWifiRssiReq buffer: [${sb}]")

        return buffer
    }




}
