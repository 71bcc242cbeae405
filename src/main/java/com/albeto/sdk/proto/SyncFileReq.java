/*
 * Builds the request for a range of a session's data, with protocol type 1 and request type 0x69:
 * the head from packHead, then a 4-byte session id, a 4-byte offset and a 1-byte length.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * @description: 请求类型 0x69
 */
public class SyncFileReq extends BleCommand {

    //    <File ID><Offset><Length>
    public final long sessionId;
    public final long offset;
    public final int length;


    public SyncFileReq(long _sessionId, long _offset, int _length) {
        sessionId = _sessionId;
        offset = _offset;
        length = _length;
    }

    @Override
    public byte[] enPkg() {
        byte[] pdu = packHead();
        // An empty head is passed back as it is, with no body appended.
        if (pdu.length <= 0) {
            return pdu;
        }
        return byteMergeAll(pdu,
                TntBleCommUtils.getInstance().toBytes4(sessionId),
                TntBleCommUtils.getInstance().toBytes4(offset),
                TntBleCommUtils.getInstance().toBytes1(length)
        );
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 0x69;
    }
}
