package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordPauseRsp extends BaseRsp {
    public long sessionId;
    public int reason;
    public boolean fileExist;
    public long fileSize;

    /**
     * Layout: session id (4 bytes at offset 3), reason (1 at 7), file-exists flag (1 at 8, only 1
     * means true), file size (4 at 9). Each field is read when the frame holds it; frames shorter
     * than 8 bytes leave every field at 0 or false.
     */
    public RecordPauseRsp(byte[] bytes) throws Exception {
        super(bytes);
        if (bytes.length >= 8) {
            sessionId = TntBleCommUtils.getInstance().readInt32(bytes,3);
            reason = TntBleCommUtils.getInstance().readInt8(bytes,7);
            if (bytes.length >= 9) {
                fileExist = TntBleCommUtils.getInstance().readInt8(bytes,8) == 1;
                if (bytes.length >= 13) {
                    fileSize = TntBleCommUtils.getInstance().readInt32(bytes,9);
                }
            }
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getReason() {
        return reason;
    }

    public long getSessionId() { return sessionId; }

    public boolean isFileExist() {
        return fileExist;
    }

    @Override
    public String toString() {
        return "RecordPauseRsp{" +
                "sessionId=" + sessionId +
                ", reason=" + reason +
                ", fileExist=" + fileExist +
                ", fileSize=" + fileSize +
                '}';
    }

    @Override
    public int getPduType() {
        return 21;
    }
}
