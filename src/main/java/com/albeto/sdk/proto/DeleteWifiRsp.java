/*
 * Parses the PDU type 125 reply, keeping the one status byte that follows the 3-byte header.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class DeleteWifiRsp extends BaseRsp {
    public final int status;

    public DeleteWifiRsp(byte[] data) throws Exception {
        super(data);
        // Prints the raw frame as hex to standard output on every parse.
        System.out.println("JohnDoe DeleteWifiRsp:[" + BlePackageUtils.bytesToHex(data) + "]");
        status = TntBleCommUtils.getInstance().readInt8(data,3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The text holds only the class name, without the status.
        return String.format(Locale.getDefault(),"DeleteWifiRsp");
    }

    @Override
    public int getPduType() {
        return 125;
    }
}
