/*
 * Holds one PEM private key and one PEM public key in memory, encrypted with AES-GCM under a
 * 256-bit master key kept in the Android Keystore. Each store call encrypts with a fresh IV and
 * keeps ciphertext and IV as a pair, and each retrieve decrypts with that pair and a 128-bit tag
 * length. If encryption throws, the key is kept as a plain string instead, and retrieve returns
 * that string when no ciphertext is held or decryption throws. All instances share the one
 * keystore key by alias, while the stored values belong to each instance until clear resets them.
 */
package sdk.ble.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets
import sdk.util.Logger

/**
 * @description: 密钥的安全存储
 *
 * 使用 Android KeyStore 中的主密钥（master key）进行 AES-256-GCM 加密。
 */
class SecureKeyStorage {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val MASTER_KEY_ALIAS = "albeto_sdk_master_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Tag length in bits; doFinal appends a 16-byte tag, so a 100-byte PEM encrypts to 116
         * bytes.
         */
        private const val GCM_TAG_LENGTH = 128

        // 是否启用 KeyStore 加密存储
        val encryptionEnabled: Boolean = true

        /**
         * 获取或创建 AES 主密钥
         */
        private fun getOrCreateMasterKey(): SecretKey {
            // The Android Keystore must be loaded, with a null parameter, before keys can be read
            // or generated.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

            // 检查是否已存在密钥
            keyStore.getKey(MASTER_KEY_ALIAS, null)?.let {
                // Reusing the existing key keeps data encrypted earlier decryptable.
                return it as SecretKey
            }

            // 生成新的 AES-256 密钥
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
            )
            // Keys built this way require a keystore-chosen random IV by default, which is why
            // encryption passes no IV and reads cipher.iv afterwards.
            val keyGenSpec = KeyGenParameterSpec.Builder(
                MASTER_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()

            keyGenerator.init(keyGenSpec)
            return keyGenerator.generateKey()
        }

        /**
         * KeyStore 是否可用
         */
        fun isKeyStoreAvailable(): Boolean {
            return encryptionEnabled
        }
    }

    private var encryptedPrivateKey: ByteArray? = null
    private var privateKeyIv: ByteArray? = null
    private var encryptedPublicKey: ByteArray? = null
    private var publicKeyIv: ByteArray? = null
    // 明文缓存（KeyStore 不可用时回退）
    private var plainPrivateKey: String? = null
    private var plainPublicKey: String? = null

    /**
     * 加密并存储私钥（PEM 格式）
     */
    fun storePrivateKey(pemKey: String) {
        if (encryptionEnabled) {
            try {
                val key = getOrCreateMasterKey()
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, key)
                // The IV has to be saved with the ciphertext, because decryption needs that same
                // IV.
                privateKeyIv = cipher.iv
                encryptedPrivateKey = cipher.doFinal(pemKey.toByteArray(Charsets.UTF_8))
                plainPrivateKey = null  // 清除明文缓存
                return
            } catch (e: Exception) {
                Logger.e(e, "SecureKeyStorage: KeyStore 加密私钥失败，回退到明文存储")
            }
        }
        plainPrivateKey = pemKey
    }

    /**
     * 获取私钥（PEM 格式）
     * 如果加密存储，自动解密；如果明文存储，直接返回
     */
    fun retrievePrivateKey(): String? {
        // Decryption is only tried when both halves of the pair exist; otherwise the plain string,
        // which may be null, is returned.
        if (encryptionEnabled && encryptedPrivateKey != null && privateKeyIv != null) {
            try {
                val key = getOrCreateMasterKey()
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(GCM_TAG_LENGTH, privateKeyIv)
                )
                // A different key, a wrong IV or altered ciphertext makes doFinal throw, which
                // lands in the catch below.
                return String(cipher.doFinal(encryptedPrivateKey), Charsets.UTF_8)
            } catch (e: Exception) {
                Logger.e(e, "SecureKeyStorage: KeyStore 解密私钥失败")
                // 解密失败时尝试明文回退
                return plainPrivateKey
            }
        }
        // 明文回退
        return plainPrivateKey
    }

    /**
     * 加密并存储公钥（PEM 格式）
     */
    fun storePublicKey(pemKey: String) {
        if (encryptionEnabled) {
            try {
                val key = getOrCreateMasterKey()
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.ENCRYPT_MODE, key)
                publicKeyIv = cipher.iv
                encryptedPublicKey = cipher.doFinal(pemKey.toByteArray(Charsets.UTF_8))
                plainPublicKey = null
                return
            } catch (e: Exception) {
                Logger.e(e, "SecureKeyStorage: KeyStore 加密公钥失败，回退到明文存储")
            }
        }
        plainPublicKey = pemKey
    }

    /**
     * 获取公钥（PEM 格式）
     */
    fun retrievePublicKey(): String? {
        if (encryptionEnabled && encryptedPublicKey != null && publicKeyIv != null) {
            try {
                val key = getOrCreateMasterKey()
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(GCM_TAG_LENGTH, publicKeyIv)
                )
                // Mirrors the private-key path, using publicKeyIv.
                return String(cipher.doFinal(encryptedPublicKey), Charsets.UTF_8)
            } catch (e: Exception) {
                Logger.e(e, "SecureKeyStorage: KeyStore 解密公钥失败")
                return plainPublicKey
            }
        }
        return plainPublicKey
    }

    /**
     * 清除所有存储的密钥
     */
    fun clear() {
        // Only the in-memory fields are cleared; the keystore master key stays.
        encryptedPrivateKey = null
        privateKeyIv = null
        encryptedPublicKey = null
        publicKeyIv = null
        plainPrivateKey = null
        plainPublicKey = null
    }
}
