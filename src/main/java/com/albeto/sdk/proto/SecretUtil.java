/*
 * Every public AEAD method delegates to seal with a newly made cipher, so calls are independent
 * and keep nothing between them. Encryption and decryption share seal, and its boolean only sets
 * the cipher's direction. rsaDecrypt stands apart: it strips the PEM armour and whitespace,
 * decodes the Base64 body, and decrypts with a JCA Cipher.
 */
package com.albeto.sdk.proto;

import android.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Session cryptography shared by the BLE and Wi-Fi links. Frames are sealed with an AEAD cipher:
 * the 32-byte session key, the 12-byte session nonce, and the 12-byte session salt as associated
 * data; the 16-byte tag follows the ciphertext. ChaCha20-Poly1305 is the default, AES-GCM the
 * alternative the Wi-Fi link can switch to. The session key itself arrives RSA-encrypted with the
 * user's key pair (PKCS#1 v1.5 padding, private key as PKCS#8 PEM).
 */
public final class SecretUtil {

    private SecretUtil() {
    }

    public static byte[] chachaEncrypt(byte[] data, byte[] key, byte[] nonce, byte[] salt) throws InvalidCipherTextException {
        return seal(new ChaCha20Poly1305(), true, data, key, nonce, salt);
    }

    public static byte[] chachaDecrypt(byte[] data, byte[] key, byte[] nonce, byte[] salt) throws InvalidCipherTextException {
        return seal(new ChaCha20Poly1305(), false, data, key, nonce, salt);
    }

    public static byte[] gcmEncrypt(byte[] data, byte[] key, byte[] nonce, byte[] salt) throws InvalidCipherTextException {
        return seal(GCMBlockCipher.newInstance(AESEngine.newInstance()), true, data, key, nonce, salt);
    }

    /**
     * Opens a frame sealed by either cipher; useAes picks AES-GCM over ChaCha20-Poly1305.
     */
    public static byte[] aeadDecrypt(byte[] data, byte[] key, byte[] nonce, byte[] salt, boolean useAes) throws InvalidCipherTextException {
        // useAes must match the cipher that sealed the frame; the wrong one fails the tag check
        // and throws InvalidCipherTextException.
        AEADCipher cipher = useAes ? GCMBlockCipher.newInstance(AESEngine.newInstance()) : new ChaCha20Poly1305();
        return seal(cipher, false, data, key, nonce, salt);
    }

    public static byte[] rsaDecrypt(String privateKeyPem, byte[] data) throws Exception {
        // The first replaceAll removes BEGIN and END lines whose label is capitals and spaces, and
        // the second removes line breaks, leaving bare Base64.
        String body = privateKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    private static byte[] seal(AEADCipher cipher, boolean encrypt, byte[] data, byte[] key, byte[] nonce, byte[] salt)
            throws InvalidCipherTextException {
        // A fresh cipher per call: the engines are not thread-safe and frames come from several threads.
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce, salt));
        // The buffer is sized by getOutputSize and then trimmed to the bytes actually written, in
        // case fewer were produced.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        // When encrypting, doFinal writes the remaining bytes and the tag. When decrypting it
        // checks the tag and throws on mismatch, so no plaintext is returned from a frame that
        // fails the check.
        length += cipher.doFinal(out, length);
        return length == out.length ? out : java.util.Arrays.copyOf(out, length);
    }
}
