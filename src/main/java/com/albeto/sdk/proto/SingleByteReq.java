/*
 * Request of type 140 whose payload after the header is one byte holding the low 8 bits of value.
 */
package com.albeto.sdk.proto;

public class SingleByteReq extends BleCommand {

    public final int value;

    public SingleByteReq(int value) {
        this.value = value;
    }

    @Override
    public int getBleRequestType() {
        return 140;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public byte[] enPkg() {
        byte[] header = packHead();
        if (header.length <= 0) {
            return header;
        }
        // For example, 300 is sent as 44.
        return byteMergeAll(header, new byte[]{(byte) (value & 0xFF)});
    }
}
