/*
 * Accepts only packets whose confirm type at offset 1 reads 0, and parses no payload.
 */
package sdk.ble.entity.response;

/**
 * WiFi同步URL响应
 */
public class GetWifiSyncUrlRsp extends BaseRspBleBean {

    public GetWifiSyncUrlRsp(byte[] spBytes) throws Exception {
        super(spBytes);
    }

    @Override
    public int getBleConfirmType() {
        return 0;
    }
}
