/*
 * Decodes response 142 into a count and a list of DeviceLogFile entries, parsing once in init so
 * both properties are ready after construction. The count sits at offset 3 and entries follow from
 * offset 4. Each entry takes 9 bytes: type, index, LZ4 flag, a 4-byte size and 2 reserved bytes.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class GetDeviceLogFileListRsp(val data: ByteArray?) : BaseRsp(data) {
    companion object {
        private const val TAG = "GetDeviceLogFileListRsp"
    }

    /**
     * Count as sent by the device; it can be larger than logFiles.size when the data ends early.
     */
    var count: Int = 0

    var logFiles: List<DeviceLogFile> = ArrayList()

    init {
        parseData(data)
    }

    private fun parseData(data: ByteArray?) {
        // Fewer than 4 bytes leaves count at 0 and logFiles empty.
        if (data == null || data.size < 4) {
            return
        }
        var offset = 3
        count = TntBleCommUtils.getInstance().readInt8(data, offset)
        if (count > 0) {
            offset += 1
            for (i in 0 until count) {
                // Stops at the first entry that would run past the data; e.g. count 2 with 14
                // bytes: entry one needs 13, entry two needs 22, so only one is kept.
                if (data.size < offset + 9) {
                    break
                }
                val logType = TntBleCommUtils.getInstance().readInt8(data, offset)
                offset += 1
                val logIndex = TntBleCommUtils.getInstance().readInt8(data, offset)
                offset += 1
                val isLZ4 = TntBleCommUtils.getInstance().readInt8(data, offset)
                offset += 1
                val fileSize = TntBleCommUtils.getInstance().readInt32(data, offset)
                offset += 4
                val reserved = data.copyOfRange(offset, offset + 2)
                offset += 2
                // plus returns a new list, so the property is reassigned on each entry.
                logFiles = logFiles.plus(
                    DeviceLogFile(logType, logIndex, isLZ4, fileSize, reserved.map { it.toInt() })
                )
            }
        }
    }

    override fun getPduType(): Int {
        return 142
    }

}
