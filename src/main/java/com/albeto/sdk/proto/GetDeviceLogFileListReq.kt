package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class GetDeviceLogFileListReq(private val logType: Int) : BleCommand() {
    override val bleProtocolType: Int
        get() = 1
    override val bleRequestType: Int
        get() = 142

    override fun enPkg(): ByteArray {
        val fix = packHead()
        // An empty head is returned as is, without the log type.
        if (fix.isEmpty()) {
            return fix
        }
        // Request type 142 pairs with GetDeviceLogFileListRsp, whose getPduType is also 142.
        val logTypeBytes = TntBleCommUtils.a().c(logType)
        return byteMergeAll(fix, logTypeBytes)
    }
}
