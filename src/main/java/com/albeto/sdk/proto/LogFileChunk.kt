package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

/**
 * Fields start at offset 1 here, not 3 as in the responses. logIndex comes from the caller and is
 * not read from data.
 */
class LogFileChunk(data: ByteArray,  val logIndex: Int) {
    val logType: Int
    val fileSize: Long
    val content: ByteArray

    init {
        // Parse fields
        logType = TntBleCommUtils.getInstance().readInt8(data, 1)

        // fileSize is a 4-byte unsigned integer; convert it to Long and apply a mask to ensure the value remains within 32 bits
        val rawFileSize = TntBleCommUtils.getInstance().readInt32(data, 2)
        // The mask keeps only the low 32 bits, so a raw -1 becomes 4294967295.
        fileSize = rawFileSize and 0xFFFFFFFFL // Convert to unsigned Long

        // Parse content length
        val contentLength = TntBleCommUtils.getInstance().readInt8(data, 6)

        // Extract content starting at offset 7
        val actualContentLength = minOf(contentLength, data.size - 7)
        // The length is clamped to the bytes actually received, so an overstated contentLength
        // copies only what arrived.
        content = ByteArray(actualContentLength)
        System.arraycopy(data, 7, content, 0, actualContentLength)
    }

}
