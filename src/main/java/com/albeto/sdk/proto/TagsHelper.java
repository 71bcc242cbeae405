/*
 * Shared holder for one tags request. init stores the request uid as eight uppercase hex digits,
 * plus mode, retry count and timeout, and clears any earlier response. verifyUid then parses the
 * first reply into a GetRecTagsRsp and prints the uid comparison. It throws if neither hex form of
 * the reply uid matches. Call init before verifyUid for each new request.
 */
package com.albeto.sdk.proto;

/**
 * TAGS协议辅助类，处理UID匹配和错误检查
 */
public class TagsHelper {
    public static TagsHelper instance;
    public String uid;
    public int mode;
    public int retryCount;
    public GetRecTagsRsp response;
    public int timeout;

    public static TagsHelper getInstance() {
        if (instance == null) {
            synchronized (TagsHelper.class) {
                if (instance == null) {
                    instance = new TagsHelper();
                }
            }
        }
        return instance;
    }

    /** Initialize with request parameters */
    public void init(int uid, int mode, int retryCount, int timeout) {
        // For example, uid 0x1A2B becomes 00001A2B, and a negative int prints its 32-bit
        // two's-complement form, so -1 becomes FFFFFFFF.
        this.uid = String.format("%08X", uid);
        this.mode = mode;
        this.retryCount = retryCount;
        this.timeout = timeout;
        // Clearing response makes the next verifyUid parse and check a fresh reply.
        this.response = null;
    }

    /** Check if we've received a complete response */
    public boolean hasResponse() { return response != null; }

    /** Get the received response */
    public GetRecTagsRsp getResponse() { return response; }

    /** Convert byte array to hex string */
    public final String toHex(byte[] data) {
        if (null == data || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase digits; for example, {0x0A, (byte) 0xFF} gives 0AFF.
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Parses the first response and verifies its UID matches the requested one
     */
    public void verifyUid(byte[] data) throws Exception {
        // Only the first reply is parsed and compared. While response is set, later calls do
        // nothing.
        if (response == null) {
            response = new GetRecTagsRsp(data);

            String responseUid = response.getUidHex();
            System.out.println("TagsHelper - UID 匹配检查:");
            System.out.println("  请求 UID: " + uid);
            System.out.println("  响应 UID: " + responseUid);
            System.out.println("  数据包长度: " + data.length + " bytes");

            String responseUidSwapped = response.getUidIntHex();
            System.out.println("  响应 UID (小端序解析): " + responseUidSwapped);

            // The comparison ignores case and accepts a match with either of the two hex forms the
            // response provides.
            if (!this.uid.equalsIgnoreCase(responseUid) &&
                    !this.uid.equalsIgnoreCase(responseUidSwapped)) {
                throw new Exception("Response UID mismatch: expected " + uid + ", got " + responseUid + " or " + responseUidSwapped);
            }
        }
    }
}
