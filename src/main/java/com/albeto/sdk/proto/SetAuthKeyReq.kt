/*
 * Builds an auth-key request with protocol 1 and type 130. The hex key string is converted to
 * bytes and copied into a zero-filled 64-byte field after the header.
 */
package com.albeto.sdk.proto

class SetAuthKeyReq(val key: String) : BleCommand() {

    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 130
    override fun enPkg(): ByteArray {
        val pkg: ByteArray = packHead()

        if (pkg.isEmpty()) {
            return pkg
        }

        val keyByte: ByteArray = hexToBytes(key)
        // the key is sent zero-padded in a fixed 64-byte field
        val keyByte1: ByteArray = ByteArray(64)
        // The key must decode to at most 64 bytes, which is 128 hex characters, for this copy to
        // fit.
        System.arraycopy(keyByte, 0, keyByte1, 0, keyByte.size)
        for (i in keyByte.size..keyByte1.size - 1) {
            keyByte1[i] = 0
        }
        return byteMergeAll(pkg, keyByte1)
    }

    /**
     * Turns each pair of hex characters into one byte, high nibble first; for example, "0aFF"
     * gives 0x0A and 0xFF.
     */
    fun hexToBytes(hexString: String): ByteArray {
        val length = hexString.length
        val bytes = ByteArray(length / 2)

        var i = 0
        while (i < length) {
            bytes[i / 2] = ((Character.digit(hexString[i], 16) shl 4) + Character.digit(
                hexString[i + 1], 16
            )).toByte()
            i += 2
        }

        return bytes
    }
}
