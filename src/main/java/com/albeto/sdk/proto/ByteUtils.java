/*
 * Static helpers for byte arrays: hex encoding and decoding, MD5 digests, array joins, and
 * conversion between bytes and 16-bit samples. The MD5 path runs md5HexUtf8, md5HexOfString,
 * md5Hex, md5 and then bytesToHexLower. An unsupported charset makes md5HexUtf8 return null. A
 * missing digest algorithm gives an empty string, since bytesToHexLower turns null into "".
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字节处理工具类，包含MD5计算库
 */
public class ByteUtils {

    /**
     * Uppercase digits indexed by nibble value 0-15, used by bytesToHex.
     */
    public final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /**
     * Four or more digits anchored at the end: "pen1234" matches, "pen123" does not.
     */
    public static Pattern TRAILING_DIGITS_PATTERN = Pattern.compile("\\d{4,}$");

    /**
     * Delegates to TntBleCommUtils; byte order and float layout are decided there.
     */
    public static float readFloat2(byte[] request, int offset) {
        return TntBleCommUtils.getInstance().readFloat(request, offset);
    }

    /*-----------------------------------MD5计算库-----------------------------------*/

    //将字节数组转换为十六进制字符串的
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF keeps the value in 0-255; a negative byte such as (byte)0xF0 would
            // otherwise shift to an index far past the table. 0x3A yields '3' then 'A'.
            int value = bytes[j] & 0xFF;
            chars[j * 2] = HEX_CHARS[value >>> 4];
            chars[j * 2 + 1] = HEX_CHARS[value & 0x0F];
        }
        return new String(chars);
    }

    public static boolean endsWithNumber(String name) {
        Matcher m = TRAILING_DIGITS_PATTERN.matcher(name);
        // find() rather than matches(), so only the tail has to fit the pattern, not the whole
        // name.
        return m.find();
    }

    public static String md5HexOfString(String s, String charSet) throws UnsupportedEncodingException {
        return md5Hex(s.getBytes(charSet));
    }

    public static String md5HexUtf8(String s) {
        try {
            return md5HexOfString(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] md5(byte[] s) {
        MessageDigest digest;
        try {
            // Algorithm names are matched case-insensitively, so "md5" finds MD5; its digest is
            // always 16 bytes.
            digest = MessageDigest.getInstance("md5");
            byte[] result = digest.digest(s);
            return result;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String md5Hex(byte[] input) {
        return bytesToHexLower(md5(input));
    }

    public static byte[] hexToBytes(String hexString) throws IllegalArgumentException {
        // Two characters per byte, high nibble first: "0AFF" gives {0x0A, (byte)0xFF}.
        if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException("hexStrToBytes requires an even-length String parameter");
        }
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] zeroBytes(int size) {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = 0;
        }
        return result;
    }

    public static String bytesToHexLower(byte[] b) {
        StringBuilder result = new StringBuilder();
        if (b == null) {
            return result.toString();
        }
        for (byte aB : b) {
            // Lowercase and zero-padded: 0x05 becomes "05" rather than "5".
            String hex = Integer.toHexString(aB & 0xff);
            if (hex.length() <= 1) {
                result.append('0');
            }
            result.append(hex);
        }
        return result.toString();
    }

    public static byte[] concatBytes(byte[]... arrays) {
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int cursor = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, cursor, array.length);
            cursor += array.length;
        }
        return result;
    }

    public static byte[] concatBytesWithCrc(byte[]... arrays) {
        int calculateCrc;
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int cursor = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, cursor, array.length);
            cursor += array.length;
        }
        // The value written is the total length, not a checksum. With arrays of 3 and 5 bytes, 8
        // goes into bytes 0-2 of the result, overwriting what the first array put there.
        calculateCrc = cursor;
        TntBleCommUtils.getInstance().writeInt24(result, 0, calculateCrc);
        return result;
    }

    public static short[] bytesToShorts(byte[] bytes) {
        // Integer division drops an odd trailing byte: 5 input bytes give 2 shorts.
        short[] shorts = new short[bytes.length / 2];
        // 按本机字节序转换为 short
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts);
        return shorts;
    }

    public static byte[] shortsToBytes(short[] s) {
        byte[] bytes = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            byte[] temp = new byte[2];
            // Writes the low byte first on every platform, whereas bytesToShorts reads in native
            // order, so the two round-trip only on little-endian hosts.
            temp[0] = (byte) (s[i] & 0xff);
            temp[1] = (byte) ((s[i] >> 8) & 0xff);
            System.arraycopy(temp, 0, bytes, i * 2, 2);
        }
        return bytes;
    }

}
