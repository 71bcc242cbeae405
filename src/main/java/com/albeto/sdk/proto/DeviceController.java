/*
 * Declares what a caller can do with one device: connect over BLE with a client key, join or leave
 * Wi-Fi, push OTA, list, sync and delete files, fetch logs, run a speed test and read battery,
 * charging and connection state. Device requests return void and deliver their reply through a
 * callback typed to the response class that carries it, while state queries return their answer
 * directly.
 */
package com.albeto.sdk.proto;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.torsatec.penblesdk.entity.BleDevice;

import java.util.List;

public interface DeviceController extends BleApiBase {

    void setListener(ResponseListener listener);

    void connectByBle(String clientKey, BleDevice bleDevice);

    void destroy();

    /**
     * Reports the outcome as one OtaTransferStatus through ResultCallback, not through the
     * progress-style OtaCallback.
     */
    void startOtaPush(String token,
                           String versionName,
                           int fileId,
                           Callbacks.ResultCallback callback);

    void connectWifi(String sn,
                     String deviceToken,
                     String name,
                     String pwd);

    /**
     * Same as the four-argument form plus an explicit connect timeout.
     */
    void connectWifi(String sn,
                     String deviceToken,
                     String name,
                     String pwd, int connectTimeout);

    void getFileList(long start, boolean explore, Callbacks.MessageCallback<GetFileListRsp> onFileListCallback);

    /**
     * Takes two callbacks: one receives sync status replies, the other the file content replies.
     */
    void fileSyncStart(long sessionId,
                  int start,
                  int end,
                  int offset,
                  Callbacks.MessageCallback<FileSyncStatusRsp> onSyncStatusCallback,
                  Callbacks.MessageCallback<FileSyncContentRsp> onSyncTaskCallback);

    /**
     * Stop and delete identify their target by session id and start value, as fileSyncStart does.
     */
    void fileSyncStop(long sessionId,
                      int start,
                      Callbacks.MessageCallback<FileSyncStopRsp> onStopFileSyncCallback);

    void fileDelete(long sessionId,
                    int start,
                    Callbacks.MessageCallback<FileDeleteRsp> onDeleteFileCallback);

    void extendExitTime(Callbacks.MessageCallback<ExtendExitTimeRsp> onExtendExitTimeCallback);

    void getDeviceLog(boolean deleteAfterGenerate,
                      Callbacks.MessageCallback<GetDeviceLogRsp> onGetLogCallback);

    void speedTest(boolean isSpeedTest,
                   int processingLength,
                        Callbacks.MessageCallback<SpeedTestRsp> onSpeedTestCallback);

    boolean isWifiEnabled();

    boolean setWifiEnabled(boolean enabled);

    WifiInfo getWifiInfo();

    String getSn();

    WifiState getWifiStatus();

    boolean isConnected();

    boolean isSocketConnected();

    boolean isCharging();

    boolean startWifiScan();

    boolean disconnectWifi();

    int getProtVersion();

    int getVoltage();

    int getBatteryLevel();

    BleDevice getBleDevice();

    List<ScanResult> getScanResults();

}
