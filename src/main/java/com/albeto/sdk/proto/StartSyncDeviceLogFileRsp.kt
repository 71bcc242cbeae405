/*
 * Decodes response 143 at construction into a string-keyed map of logType, logIndex and status,
 * read from offsets 3, 4 and 5. When data is null or shorter than 6 bytes, the map stays empty and
 * an error is logged, so callers must handle missing keys.
 */
package com.albeto.sdk.proto

import android.util.Log
import com.torsatec.penblesdk.utils.TntBleCommUtils

class StartSyncDeviceLogFileRsp(val data: ByteArray?) : BaseRsp(data) {
    companion object {
        private const val TAG = "StartSyncDeviceLogFileRsp"
    }

    // Logic fields
    var fields: MutableMap<String, Int> = mutableMapOf()

    init {
        parsePkg()
    }

    /**
     * Parse the response packet.
     */
    private fun parsePkg() {
        // Six bytes are the minimum needed to reach offset 5, where status is read.
        if (data != null && data.size >= 6) {
            // Parse the data field
            val logType = TntBleCommUtils.getInstance().readInt8(data, 3)
            val logIndex = TntBleCommUtils.getInstance().readInt8(data, 4)
            val status = TntBleCommUtils.getInstance().readInt8(data, 5)

            // Keys are plain strings, so a reader's spelling must match these exactly.
            fields.apply {
                put("logType", logType)
                put("logIndex", logIndex)
                put("status", status)
            }
            Log.d(TAG, "parsePkg: LogType=$logType, LogIndex=$logIndex, Status=$status")
        } else {
            Log.e(TAG, "parsePkg: data is null or size is less than 6")
        }
    }

    override fun getPduType(): Int {
        return 143
    }
}
