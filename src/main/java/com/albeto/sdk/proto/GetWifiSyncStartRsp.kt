/*
 * Response with PDU type 126 that exposes one status value, read from offset 3 on each access, or
 * 0 when data is null.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class GetWifiSyncStartRsp(val data: ByteArray?) : BaseRsp(data) {
    companion object {
        private const val TAG: String = "GetWifiSyncStartRsp"
    }

    val syncStatus: Int
        get() = if (data == null) 0 else TntBleCommUtils.getInstance().readInt8(data, 3)

    override fun getPduType(): Int {
        return 126
    }
}
