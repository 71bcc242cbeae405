package com.albeto.sdk.proto;

import java.nio.charset.StandardCharsets;

public class StringPayloadRsp extends BaseRsp {
    public final int status;
    public final String payload;
    public final boolean hasPayload;

    public StringPayloadRsp(byte[] rsp) throws Exception {
        super(rsp);

        // rsp layout: pdu_type at offset 1 (2B), status at offset 3 (1B), payload_len at offset 4 (1B), payload_data from offset 5
        if (rsp.length <= 3) {
            // No status byte, invalid response
            status = 0;
            payload = null;
            hasPayload = false;
            return;
        }

        // status (1 byte)
        int statusCode = rsp[3] & 0xff;
        // 0xFF is reported as status 0, not 255.
        if (statusCode == 0xFF) {
            // Status 0xFF carries no payload
            status = 0;
            payload = null;
            hasPayload = false;
            return;
        }

        // Valid status, length should be >= 5 (3 + 1 + 1)
        if (rsp.length < 5) {
            status = 0;
            payload = null;
            hasPayload = false;
            return;
        }

        status = statusCode;

        // payload_len (1 byte)
        int payloadLen = rsp[4] & 0xff;
        // When the declared length runs past the array, the status is kept but there is no
        // payload.
        if (rsp.length < 5 + payloadLen) {
            payload = null;
            hasPayload = false;
            return;
        }

        // Parse string data, empty string is valid
        if (payloadLen == 0) {
            // A zero length gives "" with hasPayload true, which is distinct from the null cases.
            payload = ""; // Empty string
            hasPayload = true; // Has empty string data
        } else {
            payload = new String(rsp, 5, payloadLen, StandardCharsets.UTF_8);
            hasPayload = true; // Has payload data
        }
    }

    public int getStatus() {
        return this.status;
    }

    public String getPayload() {
        return this.payload;
    }

    public boolean isPayloadPresent() {
        return this.hasPayload;
    }

    @Override
    public int getPduType() {
        return 140;
    }
}
