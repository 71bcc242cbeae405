/*
 * Request type 0x0A, whose packet is the inherited header alone. OpenWifiRsp answers it with
 * confirm type 0x0A.
 */
package sdk.ble.entity.request;

import com.albeto.sdk.proto.BleCommand;

import sdk.util.Logger;

/**
 * 打开WiFi热点请求
 * 通知设备打开WiFi热点功能
 */
public class OpenWifiReq extends BleCommand {

    public static final String TAG = "OpenWifiReq";
    
    @Override
    public int getBleRequestType() {
        return 0x0A;
    }

    @Override
    public int getBleProtocolType() {
        return 0x01;
    }

    @Override
    public byte[] enPkg() {
        // OpenWifiReq data package only contains the header, no additional data
        byte[] headerBytes = packHead();
        
        // An empty header is returned at once, and the log line is skipped.
        if (headerBytes.length <= 0) {
            return headerBytes;
        }
        
        Logger.d("OpenWifiReq: Requesting device to open WiFi hotspot");
        return headerBytes;
    }
}
