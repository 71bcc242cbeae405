/*
 * Builds one chunk of a firmware upload: a JSON description of the chunk's start offset, length,
 * last flag and uid, plus the raw chunk bytes. enPkg puts the packet head from packHead first and
 * appends the data after it, and the request reports type 21.
 */
package com.albeto.sdk.proto;

import org.json.JSONException;
import org.json.JSONObject;

public class SendOtaPackageReq extends JsonPacket {

    // 分包开始
    public final long startOffset;

    // 这包长度
    public final long length;

    // 是否是最后一包
    public final int isLast;

    // uid
    public final long uid;

    // 升级包数据
    public final byte[] data;

    /**
     * The int arguments widen into long fields, and the last flag is stored as 1 or 0 because that
     * is the form sent in the JSON.
     */
    public SendOtaPackageReq(int start, int len, boolean isLast, int uid, byte[] data) {
        super();
        this.startOffset = start;
        this.length = len;
        this.isLast = isLast ? 1 : 0;
        this.uid = uid;
        this.data = data;
    }

    @Override
    public byte[] enPkg() {
        byte[] pack = packHead();

        // The data is appended unchanged, and nothing checks that len matches data.length.
        return joinBytes(pack, data);
    }

    @Override
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("start", startOffset);
            res.put("len", length);
            res.put("last", isLast);
            res.put("uid", uid);
        } catch (JSONException e) {
            BleLogger.error(tag, "Error creating JSON for SendOTAPacakgeReq", e);
        }
        return res;
    }

    @Override
    public int getType() {
        // Fixed request type that identifies an OTA chunk to the device.
        return 21;
    }
}
