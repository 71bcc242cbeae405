package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Request 50 that carries file metadata. enPkg sets the order of the fields on the wire.
 */
public class AppFotaPushReq extends BleCommand {
    public final long fileId;
    public final String typeCode;
    public final String formatCode;
    public final int index;
    public final long timestamp;
    public final int length;
    public final boolean flag;

    public AppFotaPushReq(long fileId, String typeCode, String formatCode, int framePerBlock, long sampleRate, int length) {
        // Same as the full constructor with flag set to false.
        this(fileId,typeCode,formatCode,framePerBlock,sampleRate,length,false);
    }

    public AppFotaPushReq(long fileId, String typeCode, String formatCode, int framePerBlock, long sampleRate, int length, boolean flag) {
        this.fileId = fileId;
        this.typeCode = typeCode;
        this.formatCode = formatCode;
        this.length = length;
        // sampleRate is stored in timestamp and framePerBlock in index. enPkg writes timestamp,
        // then length, then index.
        this.timestamp = sampleRate;
        this.index = framePerBlock;
        this.flag = flag;
    }

    @Override
    public byte[] enPkg() {
        byte[] all = packHead();
        // If the head is empty, it is returned alone with no body.
        if(all.length<=0){
            return all;
        }

        byte[] typeBytes = new byte[]{0};
        byte[] valueBytes = new byte[]{0,0,0};
        byte[] typeBytes2 = new byte[]{0};
        byte[] valueBytes2 = new byte[]{0,0,0};
        // A code is one leading character followed by a decimal number. The rest must parse with
        // Integer.valueOf or a NumberFormatException is thrown. A null code or one shorter than 2
        // characters sends zero bytes.
        if(typeCode!=null && typeCode.length()>1) {
            // getBytes uses the platform charset, so a non-ASCII first character can take more
            // than one byte.
            typeBytes = typeCode.substring(0,1).getBytes();
            valueBytes = TntBleCommUtils.getInstance().toBytes3(Integer.valueOf(typeCode.substring(1)));
        }
        if(formatCode!=null && formatCode.length()>1) {
            typeBytes2 = formatCode.substring(0, 1).getBytes();
            valueBytes2 = TntBleCommUtils.getInstance().toBytes3(Integer.valueOf(formatCode.substring(1)));
        }

        return byteMergeAll(
                all,//cmd head
                TntBleCommUtils.getInstance().toBytes4(fileId), //fileId
                typeBytes,//enum
                valueBytes,//value
                typeBytes2,//enum
                valueBytes2,//value
                TntBleCommUtils.getInstance().toBytes4(timestamp),
                TntBleCommUtils.getInstance().toBytes2(length),
                TntBleCommUtils.getInstance().toBytes4((long) index),
                TntBleCommUtils.getInstance().toBytes1(flag?1:0)
        );
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 50;
    }
}
