/*
 * Parses the answer to OpenWifiReq, whose confirm type 0x0A the base class checks. It reads a
 * status byte at offset 3 and, when that is 0, a length-prefixed UTF-8 SSID and password. Fields
 * start as status -1, wifiName null and wifiPassword "", and any parse error sets status back to
 * -1. getErrorMessage turns the status into text.
 */
package sdk.ble.entity.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import sdk.util.Logger;

/**
 * 打开WiFi热点响应
 * 包含WiFi热点的SSID和密码信息
 */
public class OpenWifiRsp extends BaseRspBleBean {
    
    public static final String TAG = "AlbetoSdk_OpenWifiRsp";
    
    public int status;
    public String wifiName;
    public String wifiPassword;
    
    public OpenWifiRsp(byte[] spBytes) throws Exception {
        super(spBytes);
        this.status = -1; // Default error status
        this.wifiName = null;
        // An absent SSID stays null, while an absent password is an empty string.
        this.wifiPassword = "";
        
        if (spBytes == null || spBytes.length <= 3) {
            Logger.w("AlbetoSdk_OpenWifiRsp: Empty or null response data");
            return;
        }
        
        try {
            // 解析状态字节 (第4个字节，索引3)
            this.status = TntBleCommUtils.getInstance().readInt8(spBytes, 3);
            
            // 如果状态为成功，解析WiFi信息
            if (this.status == 0 && spBytes.length > 4) {
                // Example: bytes 4..10 holding 3,'a','b','c',2,'x','y' give wifiName "abc" and
                // wifiPassword "xy", for an 11-byte packet in all.
                int dataIndex = 4;
                
                // 解析SSID
                int ssidLength = TntBleCommUtils.getInstance().readInt8(spBytes, dataIndex);
                dataIndex++;
                
                if (ssidLength > 0) {
                    // A length that runs past the array throws, and the catch sets status -1. If
                    // the password is the part that fails, wifiName stays filled, so check
                    // isSuccess first.
                    this.wifiName = new String(spBytes, dataIndex, ssidLength, "UTF-8");
                }
                dataIndex += ssidLength;
                
                // 解析密码
                int passwordLength = TntBleCommUtils.getInstance().readInt8(spBytes, dataIndex);
                dataIndex++;
                
                if (passwordLength > 0) {
                    this.wifiPassword = new String(spBytes, dataIndex, passwordLength, "UTF-8");
                }
            }
            
            Logger.d("AlbetoSdk_OpenWifiRsp: status=" + this.status + 
                ", wifiName=" + this.wifiName + ", wifiPassword=***");
            
        } catch (Exception e) {
            Logger.e(e, "AlbetoSdk_OpenWifiRsp: Failed to parse WiFi open response");
            this.status = -1; // Error status
        }
    }

    @Override
    public int getBleConfirmType() {
        return 0x0A;
    }

    /**
     * 获取WiFi热点SSID
     * @return WiFi热点名称
     */
    public String getWifiName() {
        return wifiName;
    }

    /**
     * 获取WiFi热点密码
     * @return WiFi热点密码
     */
    public String getWifiPassword() {
        return wifiPassword;
    }

    /**
     * 获取响应状态
     * @return 状态码，0表示成功
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * 判断WiFi打开请求是否成功
     * @return true如果成功，false如果失败
     */
    public boolean isSuccess() {
        // Also true for a 4-byte packet with status 0, in which case wifiName is still null.
        return status == 0;
    }
    
    /**
     * 获取错误描述信息
     * @return 错误描述
     */
    public String getErrorMessage() {
        switch (status) {
            case 0:
                return null;
            case 1:
                return "WiFi module not available";
            case 2:
                return "WiFi already opened";
            case 3:
                return "Device busy";
            case 4:
                return "Low battery";
            default:
                // Also covers the -1 set for short or unparsable packets, which gives "Unknown
                // error (code: -1)".
                return "Unknown error (code: " + status + ")";
        }
    }
}
