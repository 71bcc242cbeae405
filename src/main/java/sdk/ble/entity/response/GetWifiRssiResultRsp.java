/*
 * Parses confirm type 0x8F: a count byte at offset 3, then one 8-byte item per WiFi starting at
 * offset 4. Each item is a 32-bit index followed by a 32-bit RSSI and becomes a WifiRssiInfo in
 * wifiRssiList. The raw packet and each item are logged while parsing.
 */
package sdk.ble.entity.response;

import com.albeto.sdk.proto.BlePackageUtils;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sdk.util.Logger;

/**
 * 获取WiFi信号强度结果响应
 * 返回设备返回的WiFi信号强度列表
 * 包含WiFi索引和对应的信号强度值（单位：dBm）
 */
public class GetWifiRssiResultRsp extends BaseRspBleBean {
    
    /**
     * WiFi数量
     */
    public final int wifiNum;
    
    /**
     * WiFi索引和信号强度列表
     */
    public final ArrayList<WifiRssiInfo> wifiRssiList;
    
    /**
     * WiFi索引和信号强度信息
     */
    public static class WifiRssiInfo {
        /**
         * WiFi索引
         */
        public final long index;
        
        /**
         * RSSI信号强度，单位dBm
         */
        public final int rssi;
        
        public WifiRssiInfo(long index, int rssi) {
            this.index = index;
            this.rssi = rssi;
        }
        
        public long getWifiIndex() {
            return index;
        }
        
        public int getRssi() {
            return rssi;
        }
        
        @Override
        public String toString() {
            return String.format(Locale.getDefault(), 
                "WifiRssiInfo{index=%d, rssi=%d}", index, rssi);
        }
    }
    
    /**
     * 构造函数
     * @param bytes 蓝牙返回的字节数据
     * @throws Exception 解析异常
     */
    public GetWifiRssiResultRsp(byte[] bytes) throws Exception {
        super(bytes);
        
        // 打印原始包数据
        Logger.i("GetWifiRssiResultRsp raw data: [" + BlePackageUtils.bytesToHex(bytes) + "], length=" + bytes.length);
        
        // 解析WiFi数量 (1 byte, index 3-3)
        this.wifiNum = TntBleCommUtils.getInstance().readInt8(bytes, 3);
        Logger.i("GetWifiRssiResultRsp: wifiNum=" + wifiNum);
        
        // 解析WiFi索引和信号强度列表
        this.wifiRssiList = new ArrayList<>();
        int startIndex = 4; // 数据从index 4开始
        int bytePerItem = 8; // 每个item: 4 bytes(index) + 4 bytes(rssi)
        
        for (int i = 0; i < wifiNum; i++) {
            int indexPos = startIndex + (i * bytePerItem);
            // Parsing stops at the first item that does not fit, so the list can be shorter than
            // wifiNum, which keeps the declared count. Example: wifiNum 3 with 20 bytes reads the
            // items at 4 and 12 (ending at 20), then breaks at 20 because 28 > 20.
            if (indexPos + bytePerItem <= bytes.length) {
                // 解析WiFi索引 (4 bytes)
                long wifiIndex = TntBleCommUtils.getInstance().readInt32(bytes, indexPos);
                // 解析RSSI (4 bytes)
                int rssi = (int) TntBleCommUtils.getInstance().readInt32(bytes, indexPos + 4);
                // 打印每个WiFi信号强度信息
                Logger.i("GetWifiRssiResultRsp: WiFi[" + i + "] index=" + wifiIndex + ", rssi=" + rssi + " dBm");
                // The stored rssi is the low 32 bits of readInt32's long, so an unsigned read of
                // 4294967236 would arrive as -60.
                wifiRssiList.add(new WifiRssiInfo(wifiIndex, rssi));
            } else {
                break;
            }
        }
    }
    
    /**
     * 获取WiFi数量
     */
    public int getWifiNum() {
        return wifiNum;
    }
    
    /**
     * 获取WiFi信号强度列表
     */
    public List<WifiRssiInfo> getWifiRssiList() {
        // Returns the live list, not a copy, so any change the caller makes shows up in this
        // response.
        return wifiRssiList;
    }
    
    /**
     * 获取确认类型
     */
    @Override
    public int getBleConfirmType() {
        return 0x8F;
    }
    
    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
            "GetWifiRssiResultRsp{wifiNum=%d, wifiRssiList=%s}",
            wifiNum, wifiRssiList);
    }
}
