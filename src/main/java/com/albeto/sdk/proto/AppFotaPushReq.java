/*
 * Encodes the BLE command that opens a firmware push. After the shared command head it carries the
 * transfer uid, the old and new versions, the image size, the CRC, the upgrade type and a silent
 * flag, each at a fixed width from the helper's toBytes methods. All fields are final and set only
 * in the constructor.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Request 50 that starts a FOTA push with the image's metadata. enPkg sets the order of the fields
 * on the wire.
 */
public class AppFotaPushReq extends BleCommand {
    /**
     * Sent in 4 bytes, like the uid of the finish request.
     */
    public final long uid;
    public final String oldVersion;
    public final String newVersion;
    public final int upgradeType;
    public final long fileSize;
    public final int crc;
    /**
     * Encoded as one byte: 1 for true, 0 for false.
     */
    public final boolean silent;

    public AppFotaPushReq(long uid, String oldVersion, String newVersion, int upgradeType, long fileSize, int crc) {
        // Same as the full constructor with silent set to false.
        this(uid,oldVersion,newVersion,upgradeType,fileSize,crc,false);
    }

    public AppFotaPushReq(long uid, String oldVersion, String newVersion, int upgradeType, long fileSize, int crc, boolean silent) {
        this.uid = uid;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.crc = crc;
        this.fileSize = fileSize;
        this.upgradeType = upgradeType;
        this.silent = silent;
    }

    @Override
    public byte[] enPkg() {
        byte[] all = packHead();
        // If the head is empty, it is returned alone with no body.
        if(all.length<=0){
            return all;
        }

        // Defaults for a missing or too-short version are one zero type byte and three zero value
        // bytes, so the body keeps its length.
        byte[] oldTypeBytes = new byte[]{0};
        byte[] oldValueBytes = new byte[]{0,0,0};
        byte[] newTypeBytes = new byte[]{0};
        byte[] newValueBytes = new byte[]{0,0,0};
        // A version is one leading character followed by a decimal number. The rest must parse
        // with Integer.valueOf or a NumberFormatException is thrown. A null version or one shorter
        // than 2 characters sends zero bytes.
        if(oldVersion!=null && oldVersion.length()>1) {
            // getBytes uses the platform charset, so a non-ASCII first character can take more
            // than one byte.
            oldTypeBytes = oldVersion.substring(0,1).getBytes();
            // For example, "V123" gives the byte for "V" and 123 in 3 bytes, while "V1a" throws a
            // NumberFormatException that enPkg does not catch.
            oldValueBytes = TntBleCommUtils.getInstance().toBytes3(Integer.valueOf(oldVersion.substring(1)));
        }
        if(newVersion!=null && newVersion.length()>1) {
            newTypeBytes = newVersion.substring(0, 1).getBytes();
            newValueBytes = TntBleCommUtils.getInstance().toBytes3(Integer.valueOf(newVersion.substring(1)));
        }

        // Widths in order are 4 for uid, 1+3 for each version, 4 for size, 2 for CRC, 4 for
        // upgrade type and 1 for silent, so with ASCII versions the body is 4+1+3+1+3+4+2+4+1 = 23
        // bytes after the head.
        return byteMergeAll(
                all,//cmd head
                TntBleCommUtils.getInstance().toBytes4(uid), //uid
                oldTypeBytes,//enum
                oldValueBytes,//value
                newTypeBytes,//enum
                newValueBytes,//value
                TntBleCommUtils.getInstance().toBytes4(fileSize),
                TntBleCommUtils.getInstance().toBytes2(crc),
                TntBleCommUtils.getInstance().toBytes4(upgradeType),
                TntBleCommUtils.getInstance().toBytes1(silent?1:0)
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
