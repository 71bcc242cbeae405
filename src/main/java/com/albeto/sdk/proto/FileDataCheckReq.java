/*
 * Immutable request built from a file type and a CRC. enPkg appends those two values to the header
 * from packHead, or returns the header alone when it is empty. Protocol type 1 and request type
 * 116 are fixed for the class.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

/**
 * Asks the device to check a file it received: the file type in one byte, its CRC in two.
 */
public class FileDataCheckReq extends BleCommand {

    public final int fileType;
    /**
     * Held as a short, so CRC values above 32767 show as negative in Java but keep the same 16
     * bits.
     */
    public final short crc;

    public FileDataCheckReq(int fileType, short crc) {
        this.fileType = fileType;
        this.crc = crc;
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
     * Payload after the header is three bytes: the file type in one byte, then the CRC in two, in
     * the byte order toBytes2 uses.
     */
    @Override
    public byte[] enPkg() {
        byte[] header = packHead();
        if (header.length <= 0) {
            return header;
        }
        byte[] typeBytes = TntBleCommUtils.getInstance().toBytes1(fileType);
        byte[] crcBytes = TntBleCommUtils.getInstance().toBytes2(crc);
        return byteMergeAll(header, typeBytes, crcBytes);
    }
}
