/*
 * Decodes response PDU 123. The constructor prints a hex dump of the raw frame to standard output,
 * then reads a 32-bit value at offset 3 as timestamp.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class TestWifiInfoRsp extends BaseRsp {
    public final long timestamp;

    public TestWifiInfoRsp(byte[] data) throws Exception {
        super(data);
        int index = 3;
        System.out.println("AlexDoe TestWifiInfoRsp:["+ BlePackageUtils.bytesToHex(data)+"]");
        timestamp = TntBleCommUtils.getInstance().readInt32(data, index);
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getPduType() {
        return 123;
    }

    @Override
    public String toString() {
        // Returns only the class name, without timestamp.
        return String.format(Locale.getDefault(),
                "TestWifiInfoRsp");
    }
}
