/*
 * Parses a list response: one total byte after the 3-byte header, then as many 4-byte entries as
 * fit in the rest of the packet. The entry count comes from the packet length, not from totals, so
 * the two can differ.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetWifiListRsp extends BaseRsp {
    public final int totals;
    public final ArrayList<Long> entries;

    public GetWifiListRsp(byte[] data) throws Exception {
        super(data);
        entries = new ArrayList<>();
        System.out.println("ZhangSan GetWifiListRsp:["+ BlePackageUtils.bytesToHex(data)+"]");
        totals = TntBleCommUtils.getInstance().readInt8(data, 3);
        int position = 4;
        // Trailing bytes too short for a full entry are ignored; a 13-byte packet yields two
        // entries, read from offsets 4 and 8.
        while (position+4<=data.length) {
            entries.add(TntBleCommUtils.getInstance().readInt32(data, position));
            position+=4;
        }
    }

    @Override
    public int getPduType() {
        return 122;
    }

    public ArrayList<Long> getEntries() {
        return entries;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"GetWifiListRsp{" +
                "totals=%d" +
                ", ListSize=%d" +
                '}', totals, entries.size());
    }
}
