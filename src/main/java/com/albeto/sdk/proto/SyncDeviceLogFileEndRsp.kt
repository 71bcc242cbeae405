/*
 * Decodes the PDU type 144 message in init: logType at offset 3, logIndex at 4 and a crc read by
 * readInt16 from offset 5. Data is non-null here, unlike the other responses.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class SyncDeviceLogFileEndRsp(data: ByteArray) : BaseRsp(data) {
    val logType: Int
    val logIndex: Int
    val crc: Int

    init {
        val tntBleCommUtils = TntBleCommUtils.getInstance()
        logType = tntBleCommUtils.readInt8(data, 3)
        logIndex = tntBleCommUtils.readInt8(data, 4)
        crc = tntBleCommUtils.readInt16(data, 5)
    }

    override fun toString(): String {
        return "SyncDeviceLogFileEndRsp(logType=$logType, logIndex=$logIndex, crc=$crc)"
    }

    override fun getPduType(): Int {
        return 144
    }
}
