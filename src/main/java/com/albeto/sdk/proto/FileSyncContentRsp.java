/*
 * Decodes one chunk of a file transfer response. After the base class reads the packet, JSON
 * fields give the session, offset, length and a last-chunk flag. The raw bytes that follow the
 * JSON header are then copied out as content.
 */
package com.albeto.sdk.proto;

public class FileSyncContentRsp extends BaseRspPkg {
    public long sessionId;
    public int offset;
    public int length;
    public byte[] content;
    public int lastFlag;
    
    public FileSyncContentRsp(byte[] data) throws Exception {
        super(data);
        // When json is null nothing is parsed and content stays null; missing keys leave 0, so a
        // missing length yields an empty content array.
        if (null != json) {
            if (json.has("session")) {
                sessionId = json.getLong("session");
            }
            if (json.has("offset")) {
                offset = json.getInt("offset");
            }
            if (json.has("length")) {
                length = json.getInt("length");
            }
            if (json.has("last")) {
                lastFlag = json.getInt("last");
            }
            
            // Content starts 8 bytes past pkgLength, and the sum is done in long so that a large
            // value cannot wrap around and pass the check. E.g. pkgLength 40 and length 100 copy
            // data[48..147] and need a data.length of at least 148.
            long contentStart = (long) pkgLength + 8;
            if (length < 0 || contentStart < 0 || contentStart + length > data.length) {
                throw new Exception("FileSyncContentRsp content length out of range: " + length);
            }
            content = new byte[length];
            System.arraycopy(data, pkgLength + 8, content, 0, length);
        }
    }
    
    public int getLength() {
        return length;
    }
    
    public int getOffset() {
        return offset;
    }
    
    public byte[] getContent() {
        return content;
    }
    
    public long getSessionId() {
        return sessionId;
    }
    
    /**
     * Only a last value of exactly 1 marks the final chunk.
     */
    public boolean isLast() {
        return lastFlag == 1;
    }
    
    @Override
    public String toString() {
        return "FileSyncContentRsp{" +
                "sessionId=" + sessionId +
                ", offset=" + offset +
                ", length=" + length +
                "} " + super.toString();
    }
    
    
    @Override
    public int getPduType() {
        return 0xD;
    }
}
