/*
 * Response with PDU type 145 that reads no fields of its own from the data.
 */
package com.albeto.sdk.proto

class StopSyncDeviceLogFileRsp(val data: ByteArray?) : BaseRsp(data) {
    companion object {
        private const val TAG = "StopSyncDeviceLogFileRsp"
    }

    override fun getPduType(): Int {
        return 145
    }


}
