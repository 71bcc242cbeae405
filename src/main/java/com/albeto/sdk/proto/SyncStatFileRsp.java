/*
 * Decodes one pdu 61 packet of a stat-file transfer, where the 32-bit date at offset 3 picks the
 * layout. A zero date is an error packet with a reason byte at offset 7. A nonzero date is a data
 * packet: total, index and length bytes at offsets 7 to 9, then that many data bytes from offset
 * 10.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class SyncStatFileRsp extends BaseRsp {
    /**
     * Create date
     */
    public int date = 0;

    /**
     * Data length
     */
    public int dataLength;

    /**
     * Data
     */
    public byte[] data;

    // total data packets
    public int total;

    // index of data packet
    public int index;

    // error reason, read when date is 0
    public int reason = -1;

    public SyncStatFileRsp(byte[] data) throws Exception {
        super(data);
        try {
            // A NumberFormatException is only logged. Date then stays 0, so the packet is read as
            // an error carrying a reason.
            date = (int) TntBleCommUtils.getInstance().readInt32(data, 3);
        } catch (NumberFormatException exc) {
            BleLogger.warn(tag, exc);
        }
        // On a data packet, reason stays -1. On an error packet, total, index and dataLength stay
        // 0 and data stays null.
        if (0 == date) {
            reason = TntBleCommUtils.getInstance().readInt8(data, 7);
        } else {
            total = TntBleCommUtils.getInstance().readInt8(data, 7);
            index = TntBleCommUtils.getInstance().readInt8(data, 8);
            // For example, bytes 3, 1 and 4 at offsets 7 to 9 give total 3, index 1 and four data
            // bytes at offsets 10 to 13.
            dataLength = TntBleCommUtils.getInstance().readInt8(data, 9);
            this.data = new byte[dataLength];
            try {
                // If the packet is shorter than 10 + dataLength, the copy throws, is logged and
                // rejects the packet.
                System.arraycopy(data, 10, this.data, 0, dataLength);
            } catch (Exception e) {
                BleLogger.error(tag, e);
                throw e;
            }
        }
    }


    public int getDataLength() {
        return dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public int getDate() {
        return date;
    }


    public int getIndex() {
        return index;
    }

    public int getReason() {
        return reason;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "SyncStatFileRsp{" +
                "date=" + date +
                ", total=" + total +
                ", index=" + index +
                ", dataLength=" + dataLength +
                ", reason=" + reason +
                '}';
    }

    @Override
    public int getPduType() {
        return 61;
    }
}
