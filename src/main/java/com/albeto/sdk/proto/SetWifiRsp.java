/*
 * Decodes the pdu 121 reply into one result byte at offset 3, first printing the whole packet in
 * hex to standard output.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class SetWifiRsp extends BaseRsp {
    public final int result;

    public SetWifiRsp(byte[] data) throws Exception {
        super(data);
        System.out.println("JaneDoe SetWifiRsp:[" + BlePackageUtils.bytesToHex(data) + "]");
        result = TntBleCommUtils.getInstance().readInt8(data, 3);

    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        // The string holds only the class name, not the result.
        return String.format(Locale.getDefault(),
                "SetWifiRsp");
    }

    @Override
    public int getPduType() {
        return 121;
    }
}
