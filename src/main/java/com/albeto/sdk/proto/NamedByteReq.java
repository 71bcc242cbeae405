package com.albeto.sdk.proto;

import java.nio.charset.StandardCharsets;

/**
 * A request carrying [uint8 code][uint8 valueLen][value bytes] where value is UTF-8 string bytes.
 * If value is null or empty, valueLen=0 and no value bytes are appended.
 */
public class NamedByteReq extends BleCommand {
    public final int code;         // 1 byte
    public final String value;     // UTF-8 bytes, truncated to 255

    public NamedByteReq(int code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public int getBleRequestType() {
        return 139;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public byte[] enPkg() {
        byte[] header = packHead();
        if (header.length <= 0) {
            return header;
        }

        // Only the low 8 bits of code are sent.
        byte[] codeByte = new byte[]{(byte) (code & 0xFF)};
        byte[] vb = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // The cap keeps the length within one byte. The cut is by byte count, so a multibyte
        // character at the limit can be split.
        int vlen = Math.min(vb.length, 255);
        byte[] vlenByte = new byte[]{(byte) (vlen & 0xFF)};

        // A null or empty value produces exactly two bytes after the header: code and a zero
        // length.
        if (vlen == 0) {
            return byteMergeAll(header, codeByte, vlenByte);
        } else {
            byte[] vbOut = new byte[vlen];
            System.arraycopy(vb, 0, vbOut, 0, vlen);
            return byteMergeAll(header, codeByte, vlenByte, vbOut);
        }
    }
}
