/*
 * Sends request 138 on protocol 1: the 3-byte header followed by a single flag byte with all eight
 * bits set.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * 设置所有标志位的请求
 */

public class EnableAllFlagsCmd extends BleCommand {
    @Override
    public byte[] enPkg() {
        byte[] bHead = packHead();
        if (bHead.length <= 0) {
            return bHead;
        }

        // 1|2|4|...|128 is 0xFF, which as a Java byte is -1.
        byte enableFirst = (byte) (1 | 2 | 4 | 8 | 16 | 32 | 64 | 128);
        byte[] commandBytes = TntBleCommUtils.getInstance().toBytes1(enableFirst);
        return byteMergeAll(bHead, commandBytes);
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 138;
    }
}
