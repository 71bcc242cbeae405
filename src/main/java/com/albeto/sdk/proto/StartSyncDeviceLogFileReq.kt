/*
 * Builds request 143 to start syncing one log file: logType then logIndex follow the packed head.
 * These are the same pair each DeviceLogFile entry carries. An empty head is returned as is.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class StartSyncDeviceLogFileReq(private val logType: Int, private val logIndex: Int) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 143

    override fun enPkg(): ByteArray {
        val fix = packHead()
        if (fix.isEmpty()) {
            return fix
        }
        val logTypeBytes = TntBleCommUtils.getInstance().toBytes1(logType)
        val logIndexBytes = TntBleCommUtils.getInstance().toBytes1(logIndex)
        return byteMergeAll(fix, logTypeBytes, logIndexBytes)
    }
}
