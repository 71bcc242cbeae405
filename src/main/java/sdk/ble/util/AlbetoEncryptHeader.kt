/*
 * Parses the header at the start of an encrypted recording once, in fromFile, from the file's
 * first SIZE bytes. The instance then only holds the flags, nonce, segment size and wrapped key.
 */
package sdk.ble.util

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The 512-byte header in front of an end-to-end encrypted recording, little-endian:
 * magic "E2EE" (4), version (1), flags (1, bit 0 = encrypted), key cipher length (2), nonce (12),
 * segment size (8, 0 = one ChaCha20 stream), then the RSA-encrypted ChaCha20 key; zero padding up
 * to 512 bytes. The ChaCha20 ciphertext of the recording follows.
 */
class AlbetoEncryptHeader(
    val flags: Int,
    val nonce: ByteArray,
    val segment: Long,
    val keyCipher: ByteArray
) {
    /**
     * Tests bit 0 only: flags 3 gives true, flags 2 gives false.
     */
    fun isEncrypted(): Boolean = flags and 1 == 1

    companion object {
        const val SIZE = 512
        private val MAGIC = byteArrayOf('E'.code.toByte(), '2'.code.toByte(), 'E'.code.toByte(), 'E'.code.toByte())

        /**
         * The header of file, or null when the file is too short or does not start with one.
         */
        fun fromFile(file: File): AlbetoEncryptHeader? {
            // A file shorter than SIZE bytes has no header, so null comes back without the file
            // being opened.
            if (file.length() < SIZE) return null
            val bytes = ByteArray(SIZE)
            RandomAccessFile(file, "r").use { it.readFully(bytes) }
            if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC)) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Byte 4, the version, is not read. Flags are read unsigned, so 0xFF stays 255.
            val flags = bytes[5].toInt() and 0xFF
            val keyLength = buffer.getShort(6).toInt() and 0xFFFF
            val nonce = bytes.copyOfRange(8, 20)
            val segment = buffer.getLong(20)
            // Example: a key length of 256 takes bytes 28 to 283 and fits, while 485 would end at
            // 513, past SIZE, so it gives null. The largest accepted length is 484.
            if (28 + keyLength > SIZE) return null
            return AlbetoEncryptHeader(flags, nonce, segment, bytes.copyOfRange(28, 28 + keyLength))
        }
    }
}
