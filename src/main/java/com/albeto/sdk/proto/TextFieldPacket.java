/*
 * Parses a status code and an optional length-prefixed UTF-8 text from a response after its
 * three-byte header; any frame too short to hold a field leaves the text absent.
 */
package com.albeto.sdk.proto;

import java.nio.charset.StandardCharsets;

/**
 * Response carrying a status code and an optional UTF-8 text.
 *
 * Bytes:
 * [0..2] header
 * [3] status code, 0xFF means no text
 * [4] text length
 * [5...] UTF-8 text
 */
public class TextFieldPacket extends BaseRsp {

    public final int code;
    public final String text;
    public final boolean textPresent;

    public TextFieldPacket(byte[] data) throws Exception {
        super(data);

        // Only the header is present, so the code defaults to 0.
        if (data.length <= 3) {
            textPresent = false;
            code = 0;
            text = null;
            return;
        }

        int status = data[3] & 0xFF;
        if (status == 0xFF) {
            textPresent = false;
            code = 0;
            text = null;
            return;
        }

        // A status without its length byte also counts as no text, and the code is reset to 0.
        if (data.length < 5) {
            textPresent = false;
            code = 0;
            text = null;
            return;
        }

        this.code = status;
        int len = data[4] & 0xFF;

        // Example: len 4 needs at least 9 bytes; a shorter frame keeps the status code but reports
        // no text.
        if (data.length < 5 + len) {
            textPresent = false;
            text = null;
            return;
        }

        if (len == 0) {
            textPresent = true;
            text = "";
            return;
        }

        this.text = new String(data, 5, len, StandardCharsets.UTF_8);
        this.textPresent = true;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public boolean isTextPresent() {
        return textPresent;
    }

    @Override
    public int getPduType() {
        return 0x8B;
    }
}
