/*
 * Parses confirm type 0x8E: a count byte at offset 3, then that many 32-bit WiFi indexes from
 * offset 4, collected into wifiIndexList. The raw bytes are printed to standard output first.
 */
package sdk.ble.entity.response;

import com.albeto.sdk.proto.BlePackageUtils;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 获取WiFi信号强度列表响应
 * 返回设备当前扫描到的WiFi索引列表
 */
public class GetWifiRssiRsp extends BaseRspBleBean {
    
    /**
     * WiFi数量
     */
    public final int wifiNum;
    
    /**
     * WiFi索引列表
     */
    public final ArrayList<Long> wifiIndexList;
    
    /**
     * 构造函数
     * @param bytes 蓝牙返回的字节数据
     * @throws Exception 解析异常
     */
    public GetWifiRssiRsp(byte[] bytes) throws Exception {
        super(bytes);

        System.out.println("GetWifiRssiRsp:["+ BlePackageUtils.bytesToHex(bytes)+ "]");
        // 解析WiFi数量 (1 byte, index 3-3)
        this.wifiNum = TntBleCommUtils.getInstance().readInt8(bytes, 3);
        // 解析WiFi索引列表
        this.wifiIndexList = new ArrayList<>();
        int startIndex = 4; // 数据从index 4开始
        for (int i = 0; i < wifiNum; i++) {
            int indexPos = startIndex + (i * 4);
            // Parsing stops at the first index that would run past the array, so wifiIndexList may
            // hold fewer than wifiNum entries. Example: wifiNum 2 with 11 bytes reads offset 4,
            // then breaks at offset 8 because 12 > 11.
            if (indexPos + 4 <= bytes.length) {
                long wifiIndex = TntBleCommUtils.getInstance().readInt32(bytes, indexPos);
                wifiIndexList.add(wifiIndex);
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
     * 获取WiFi索引列表
     */
    public List<Long> getWifiIndexList() {
        // Returns the internal list itself, not a copy.
        return wifiIndexList;
    }
    
    /**
     * 获取确认类型
     */
    @Override
    public int getBleConfirmType() {
        return 0x8E;
    }
    
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), 
            "GetWifiRssiRsp{wifiNum=%d, wifiIndexList=%s}", 
            wifiNum, wifiIndexList);
    }
}
