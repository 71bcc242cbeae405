/*
 * Builds request 142, which asks for the device log file list of one log type: the packed head
 * followed by logType encoded by toBytes1.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class GetDeviceLogFileListReq(private val logType: Int) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 142

    override fun enPkg(): ByteArray {
        val fix = packHead()
        // An empty head is handed back alone, without the logType payload.
        if (fix.isEmpty()) {
            return fix
        }
        val logTypeBytes = TntBleCommUtils.getInstance().toBytes1(logType)
        return byteMergeAll(fix, logTypeBytes)
    }
}
