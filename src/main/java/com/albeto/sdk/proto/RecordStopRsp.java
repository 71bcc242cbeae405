/*
 * Parses a record-stop response. It reads session id and reason always, fileExist when the packet
 * has at least 9 bytes and fileSize when it has at least 13; shorter packets leave those two as
 * false and 0.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class RecordStopRsp extends BaseRsp {
    public final long sessionId;
    public final int reason;
    public boolean fileExist;
    public long fileSize;

    public RecordStopRsp(byte[] data) throws Exception {
        super(data);
        //[pduHeader] [UINT32 Session id] [uint8 reason] [uint8 fileExist] [UINT32 fileSize]
        sessionId = TntBleCommUtils.getInstance().readInt32(data, 3);
        reason = TntBleCommUtils.getInstance().readInt8(data, 7);
        if(data.length>=9) {
            // Only the value 1 counts as true; any other byte, including 2, gives false.
            fileExist = TntBleCommUtils.getInstance().readInt8(data, 8) == 1;

            if(data.length>=13) {
                // Nested under the fileExist check, so fileSize is read only when the fileExist
                // byte is also present.
                fileSize = TntBleCommUtils.getInstance().readInt32(data, 9);
            }
        }
    }

    @Override
    public int getPduType() {
        return 23;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getReason() {
        return reason;
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean isFileExist() {
        return fileExist;
    }

    @Override
    public String toString() {
        return "RecordStopRsp{" +
                "sessionId=" + sessionId +
                ", reason=" + reason +
                ", fileExist=" + fileExist +
                ", fileSize=" + fileSize +
                '}';
    }
}
