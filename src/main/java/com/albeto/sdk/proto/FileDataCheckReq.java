package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Request carrying one byte and a 16-bit value.
 */
public class FileDataCheckReq extends BleCommand {

    public final int index;
    public final short level;

    public FileDataCheckReq(int index, short level) {
        this.index = index;
        this.level = level;
    }

    @Override
    public int getBleRequestType() {
        return 116;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    /**
     * Payload after the header is three bytes: index in one byte, then level in two, in the byte
     * order toBytes2 uses.
     */
    @Override
    public byte[] enPkg() {
        byte[] header = packHead();
        if (header.length <= 0) {
            return header;
        }
        byte[] idxBytes = TntBleCommUtils.getInstance().toBytes1(index);
        byte[] levelBytes = TntBleCommUtils.getInstance().toBytes2(level);
        return byteMergeAll(header, idxBytes, levelBytes);
    }
}
