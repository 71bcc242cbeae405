/*
 * Parses a fixed-layout response holding a router SSID and a status byte.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetRouterSsidRsp extends BaseRsp {
    public final String ssid;
    public final int status;
    
    public GetRouterSsidRsp(byte[] data) throws Exception {
        super(data);
        
        int ssidEndIdx = -1;
        // The SSID occupies bytes 3–35 and ends at the first zero; e.g. a zero at index 10 gives a
        // 7-byte SSID from bytes 3–9.
        for (int i = 3; i < 36; i++) {
            if (0 == data[i]) {
                ssidEndIdx = i;
                break;
            }
        }
        if (ssidEndIdx == -1) {// 未找到结束字符时按最大长度算
            ssidEndIdx = 36;
        }
        ssid = new String(data, 3, ssidEndIdx - 3);
        // The status is the single byte right after the 33-byte SSID field, so data of fewer than
        // 37 bytes cannot hold it.
        this.status = TntBleCommUtils.getInstance().readInt8(data, 36);
    }
    
    public String getSsid() {
        return ssid;
    }
    
    public int getStatus() {
        return status;
    }
    
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetRouterSsidRsp{ssid=%s, status=%d}", ssid, status);
    }
    
    
    @Override
    public int getPduType() {
        return 0xF;
    }
}
