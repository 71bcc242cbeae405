/*
 * Decodes response PDU 0x83 by keeping the whole frame as a hex string.
 */
package com.albeto.sdk.proto;

import java.util.Locale;

public class GetFlashCidRsp extends BaseRsp {
    public String cid;
    public GetFlashCidRsp(byte[] data,int index) throws Exception {
        super(data);
        cid = ByteUtils.bytesToHex(data);
    }

    @Override
    public int getPduType() {
        return 0x83;
    }

    public String getCid() {
        // The first 6 hex characters, which are the 3 leading frame bytes, are dropped and the
        // rest is lowercased. A frame of 3 bytes or fewer gives an empty string.
        if (cid.length() > 6) {
            return cid.substring(6).toLowerCase();
        }
        return "";
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "oriByteStr = [%s] GetFlashCidRsp{} ",cid);
    }
}
