/*
 * Encrypts and decrypts strings with Triple-DES in CBC mode and PKCS5 padding, using a fixed key
 * and IV held as constants. encrypt turns UTF-8 text into Base64 ciphertext and decrypt reverses
 * it, so only text produced with the same key and IV decrypts. Both methods rebuild the key and
 * cipher on every call, and on any failure they print the stack trace and return null.
 */
package com.albeto.sdk.proto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipherUtils {
    public final static String KEY = "YOUR_DESEDE_KEY_PLACEHOLDER";
    /**
     * Its 8 UTF-8 bytes match the 8-byte block size that CBC needs for Triple-DES.
     */
    public final static String IV = "87654321";
    
    /**
     * Bad Base64, a padding mismatch or a key that DESedeKeySpec rejects for having fewer than 24
     * bytes all end in the catch and yield null.
     */
    public static String decrypt(String message) {
        try {
            DESedeKeySpec dks = new DESedeKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
            SecretKey secretKey = SecretKeyFactory.getInstance("desede").generateSecret(dks);
            Cipher cipher;
            cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] res = cipher.doFinal(Base64.decode(message, Base64.DEFAULT));
            return new String(res, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Base64.DEFAULT inserts line breaks into long output, and the DEFAULT decoding in decrypt
     * accepts them back.
     */
    public static String encrypt(String message) {
        try {
            DESedeKeySpec dks = new DESedeKeySpec(KEY.getBytes(StandardCharsets.UTF_8));
            SecretKey secretKey = SecretKeyFactory.getInstance("desede").generateSecret(dks);
            Cipher cipher;
            cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] res = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(res, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
        
    }
}
