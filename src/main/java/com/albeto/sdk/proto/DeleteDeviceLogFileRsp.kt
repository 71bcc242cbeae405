/*
 * Decodes a response whose PDU type is 0x92. The bytes at offsets 3, 4 and 5 are read as log type,
 * log index and result. They are stored in a map keyed by those names. Parsing runs once, during
 * construction.
 */
package com.albeto.sdk.proto

import android.util.Log

import com.torsatec.penblesdk.utils.TntBleCommUtils

class DeleteDeviceLogFileRsp(data: ByteArray) : BaseRsp(data) {
    val data: ByteArray = data
    var fields: MutableMap<String, Int> = mutableMapOf()

    override fun getPduType(): Int = 0x92

    init {
        parsePkg()
    }

    private fun parsePkg() {
        // Offset 5 is the last byte read, so 6 bytes is the minimum size. A shorter packet leaves
        // fields empty, and callers must expect missing keys.
        if(data == null || data.size < 6) {
            Log.e(TAG, "parsePkg: data is null or size is less than 6")
            return
        }
        val logType = TntBleCommUtils.getInstance().readInt8(data, 3);
        val logIndex = TntBleCommUtils.getInstance().readInt8(data, 4);
        val result = TntBleCommUtils.getInstance().readInt8(data, 5);

        fields["logType"] = logType
        fields["logIndex"] = logIndex
        fields["result"] = result

        Log.d(TAG, "parsePkg: logType=$logType, logIndex=$logIndex, result=$result")
    }

    companion object {
        const val TAG = "DeleteDeviceLogFileRsp"
    }
}
