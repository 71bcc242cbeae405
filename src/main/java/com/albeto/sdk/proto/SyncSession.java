/*
 * Process-wide singleton that gathers the file-list and tag-list reply packets of one sync run.
 * start clears both results and stamps startTime in seconds. onFilePacket and onTagPacket then
 * keep only packets whose id equals that startTime, so start must come first. The two completeness
 * checks compare what has been parsed with the totals announced in the replies.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * @description: 同步会话
 */
public class SyncSession {

    public long startTime;             // 会话开始的时间（秒）
    public long sessionId;             // 会话ID
    public GetRecSessionsRsp fileData; // 文件信息
    public GetFileListRsp tagData;     // 标签数据
    public int mode;

    public static SyncSession instance;

    public static SyncSession getInstance() {
        if (instance == null) {
            synchronized (SyncSession.class) {
                if (instance == null) {
                    instance = new SyncSession();
                }
            }
        }
        return instance;
    }

    public void start(long sessionId, int mode) {
        // Whole seconds since the epoch; incoming packets are matched against this value.
        startTime = System.currentTimeMillis() / 1000;
        this.sessionId = sessionId;
        fileData = null;
        tagData = null;
        this.mode = mode;
    }

    public void onFilePacket(byte[] packet) throws Exception {
        final long sessionId = TntBleCommUtils.getInstance().readInt32(packet, 3);
        // The id at offset 3 is compared with startTime, not with the sessionId field.
        if (sessionId == getStartTime()) {
            if (fileData == null) {
                // The first matching packet creates the reply; it and every later matching packet
                // go through parseFiles.
                fileData = new GetRecSessionsRsp(packet);
            }
            fileData.parseFiles(packet, mode);
        }
    }

    public void onTagPacket(byte[] packet) throws Exception {

        if (tagData == null) {
            tagData = new GetFileListRsp(packet);
        } else {
            // The header is read again from every packet, including ones whose uid fails the check
            // below.
            tagData.parseHeader(packet);
        }
        if (tagData.getUid() == getStartTime()) {
            tagData.parseFiles(packet);

        }

    }

    public long getSessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return startTime;
    }

    public GetRecSessionsRsp getFileData() {
        return fileData;
    }

    public GetFileListRsp getTagData() {
        return tagData;
    }

    public boolean isFileComplete() {
        if (fileData == null) {
            return false;
        }
        // Complete once the parsed list has reached the announced total; false before any matching
        // packet has arrived.
        return fileData.getTotals() == fileData.getFileList().size();
    }

    public boolean isTagComplete() {
        if (tagData == null) {
            return false;
        }
        return tagData.getCount() == tagData.getFiles().size();
    }
}
