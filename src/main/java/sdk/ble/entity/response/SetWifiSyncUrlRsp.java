/*
 * Like GetWifiSyncUrlRsp, it accepts only a confirm type of 0 at offset 1 and reads nothing
 * further.
 */
package sdk.ble.entity.response;

/**
 * WiFi同步URL设置响应
 */
public class SetWifiSyncUrlRsp extends BaseRspBleBean {
    public SetWifiSyncUrlRsp(byte[] spBytes) throws Exception {
        super(spBytes);
    }

    @Override
    public int getBleConfirmType() {
        return 0;
    }


}
