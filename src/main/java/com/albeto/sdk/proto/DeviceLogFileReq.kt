/*
 * Builds a log-file request with protocol 1 and type 146, which is 0x92, the PDU type
 * DeleteDeviceLogFileRsp reports. The header is followed by one byte each for the log type and the
 * log index.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class DeviceLogFileReq( val logType: Int,  val logIndex: Int) : BleCommand() {
    override fun getBleProtocolType(): Int = 0x01
    override fun getBleRequestType(): Int = 146

    override fun enPkg(): ByteArray {
        val pkg = packHead()
        if (pkg.isEmpty()) {
            return pkg
        }
        return byteMergeAll(
            pkg,
            TntBleCommUtils.getInstance().toBytes1(logType),
            TntBleCommUtils.getInstance().toBytes1(logIndex)
        )
    }
}
