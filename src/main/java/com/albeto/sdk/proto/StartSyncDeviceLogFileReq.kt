package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class StartSyncDeviceLogFileReq(private val logType: Int, private val logIndex: Int) : BleCommand() {
    override val bleProtocolType: Int
        get() = 1
    override val bleRequestType: Int
        get() = 143

    override fun enPkg(): ByteArray {
        val fix = packHead()
        // An empty head is returned as is, without log type or index.
        if (fix.isEmpty()) {
            return fix
        }
        // logType then logIndex, in this order, naming one entry from GetDeviceLogFileListRsp.
        val logTypeBytes = TntBleCommUtils.a().c(logType)
        val logIndexBytes = TntBleCommUtils.a().c(logIndex)
        return byteMergeAll(fix, logTypeBytes, logIndexBytes)
    }
}
