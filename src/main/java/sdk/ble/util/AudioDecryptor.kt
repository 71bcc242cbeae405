/*
 * Recovers a recording's plaintext in two steps: decryptRsaKey opens the wrapped ChaCha20 key with
 * the user's private key, and decryptChaCha20 applies that key and the header's nonce to the audio
 * bytes. Both log and return null on failure instead of throwing.
 */
package sdk.ble.util

import com.albeto.sdk.proto.SecretUtil
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import sdk.util.Logger

/**
 * Decryption of end-to-end encrypted recordings: the ChaCha20 key is RSA-encrypted with the
 * user's key pair (as SecretUtil.rsaDecrypt), the audio ChaCha20-encrypted (RFC 7539).
 */
object AudioDecryptor {

    /**
     * The ChaCha20 key from the header's key cipher, or null when the private key does not open it.
     */
    fun decryptRsaKey(keyCipher: ByteArray, privateKeyPem: String): ByteArray? = try {
        SecretUtil.rsaDecrypt(privateKeyPem, keyCipher)
    } catch (e: Exception) {
        Logger.e(e, "AudioDecryptor: RSA key decryption failed")
        null
    }

    /**
     * data decrypted with key and nonce from block counter on; null when the key or nonce does
     * not fit ChaCha20.
     */
    fun decryptChaCha20(data: ByteArray, key: ByteArray, nonce: ByteArray, counter: Int): ByteArray? = try {
        val engine = ChaCha7539Engine()
        // false selects decryption; ChaCha20 is a stream cipher, so this XORs the data with the
        // same keystream that encryption used.
        engine.init(false, ParametersWithIV(KeyParameter(key), nonce))
        // Skips counter whole 64-byte blocks. Counter 2 starts the keystream at byte 128, matching
        // data that began two blocks into the stream.
        engine.skip(counter * 64L)
        ByteArray(data.size).also { engine.processBytes(data, 0, data.size, it, 0) }
    } catch (e: Exception) {
        Logger.e(e, "AudioDecryptor: ChaCha20 decryption failed")
        null
    }
}
