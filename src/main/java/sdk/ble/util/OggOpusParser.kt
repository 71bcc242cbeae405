/*
 * Splits an Ogg Opus byte stream into Opus packets for a callback, reading each page header, its
 * lacing table and its segments, and running until the stream ends at a page boundary.
 */
package sdk.ble.util

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

/**
 * Reads an Ogg Opus stream page by page (RFC 3533, RFC 7845) and hands on each Opus packet,
 * reassembled across lacing values and pages; the OpusHead and OpusTags header packets are
 * skipped.
 */
class OggOpusParser {

    fun parseStream(input: InputStream, onPacket: (ByteArray) -> Unit) {
        val data = DataInputStream(input)
        val header = ByteArray(27)
        // Kept outside the page loop, so a packet whose last lacing value on a page is 255
        // continues on the next page.
        var packet = java.io.ByteArrayOutputStream()
        while (true) {
            try {
                data.readFully(header)
            } catch (e: EOFException) {
                // Only an end exactly at a page boundary ends quietly; a short read inside a page
                // throws EOFException to the caller.
                return
            }
            // Only the capture pattern is checked; the rest of the 27 header bytes is read past.
            if (header[0] != 'O'.code.toByte() || header[1] != 'g'.code.toByte() ||
                header[2] != 'g'.code.toByte() || header[3] != 'S'.code.toByte()
            ) {
                throw IllegalStateException("Not an Ogg page")
            }
            val lacing = ByteArray(header[26].toInt() and 0xFF)
            data.readFully(lacing)
            for (value in lacing) {
                // Example: lacing values 255, 255, 10 give one packet of 520 bytes, and 255, 0
                // give one packet of 255 bytes.
                val length = value.toInt() and 0xFF
                val segment = ByteArray(length)
                data.readFully(segment)
                packet.write(segment)
                // A lacing value below 255 ends the packet; 255 means it goes on.
                if (length < 255) {
                    val bytes = packet.toByteArray()
                    packet = java.io.ByteArrayOutputStream()
                    if (!isHeader(bytes)) {
                        onPacket(bytes)
                    }
                }
            }
        }
    }

    private fun isHeader(packet: ByteArray): Boolean {
        if (packet.size < 8) return false
        val magic = String(packet, 0, 8, Charsets.US_ASCII)
        return magic == "OpusHead" || magic == "OpusTags"
    }
}
