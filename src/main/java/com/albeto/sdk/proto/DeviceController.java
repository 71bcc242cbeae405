package com.albeto.sdk.proto;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.torsatec.penblesdk.entity.BleDevice;

import java.util.List;

/**
 * Device-facing API covering connection, binding, file transfer, logs, speed test and Wi-Fi
 * queries. Asynchronous operations report through the callback passed to each call.
 */
public interface DeviceController extends BleApiBase {

    void setResponseListener(ResponseListener listener);

    void connect(String address, BleDevice device);

    void disconnect();

    void registerDevice(String deviceModel,
                        String version,
                        int recChannels,
                        Callbacks.ResultCallback callback);

    void bindDevice(String token,
                    String refreshToken,
                    String applicationId,
                    String accountId);

    /**
     * Takes the same arguments as bindDevice, plus a port number.
     */
    void bindDeviceWithPort(String token,
                    String refreshToken,
                    String applicationId,
                    String accountId, int port);

    /**
     * start is the position to list from. explore is passed through unchanged.
     */
    void getFileList(long start, boolean explore, Callbacks.MessageCallback<GetFileListRsp> onFileListCallback);

    /**
     * Status responses and content chunks are reported to two separate callbacks.
     */
    void syncFile(long index,
                  int overwrite,
                  int recFileStart,
                  int channel,
                  Callbacks.MessageCallback<FileSyncStatusRsp> onSyncStatusCallback,
                  Callbacks.MessageCallback<FileSyncContentRsp> onSyncTaskCallback);

    void stopFileSync(long start,
                      int status,
                      Callbacks.MessageCallback<FileSyncStopRsp> onStopFileSyncCallback);

    void deleteFile(long start,
                    int status,
                    Callbacks.MessageCallback<FileDeleteRsp> onDeleteFileCallback);

    void extendExitTime(Callbacks.MessageCallback<ExtendExitTimeRsp> onExtendExitTimeCallback);

    void getDeviceLog(boolean deleteAfterGenerate,
                      Callbacks.MessageCallback<GetDeviceLogRsp> onGetLogCallback);

    void startSpeedTest(boolean upstream,
                        int size,
                        Callbacks.MessageCallback<SpeedTestRsp> onSpeedTestCallback);

    boolean isWifiEnabled();

    boolean setWifiEnabled(boolean enabled);

    WifiInfo getWifiInfo();

    String getCurrentSsid();

    PowerState getPowerState();

    boolean isConnected();

    boolean isPaired();

    boolean isSyncing();

    boolean isScanning();

    boolean isWifiConnected();

    /**
     * Connection, sync and Wi-Fi states are returned as plain ints.
     */
    int getConnectionState();

    int getSyncState();

    int getWifiState();

    BleDevice getConnectedDevice();

    List<ScanResult> getWifiScanResults();

}
