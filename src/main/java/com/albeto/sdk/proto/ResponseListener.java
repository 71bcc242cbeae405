/*
 * Callback interface through which protocol events reach the app: handshake, progress, Wi-Fi scan,
 * connect, disconnect and close, OTA transfer status, client tips and disconnects, and battery
 * level with its charging flag and voltage.
 */
package com.albeto.sdk.proto;

public interface ResponseListener {

    void onHandshakeSuccess();

    void onProgress(double progress);

    void onWifiStatusChange(WifiState newStatus, WifiState oldStatus);

    void onClientTips(TipsRsp tips);

    void onWifiConnectFail(ProtocolConstants.ConnectError error);

    void onOtaStatus(ProtocolConstants.OtaTransferStatus currentStatus);

    void onWifiClosed(WifiCloseRsp rsq);
    
    void onBatteryLevelUpdate(boolean charging, int battery, int voltage);



    void onWifiDisconnected();

    void onClientDisconnect();

    void onWifiScanFinish();

    void onWifiConnected();

}
