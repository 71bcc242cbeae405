/*
 * Declares what a caller can do with one BLE device: state, battery and charging queries,
 * recording control, session file sync, Wi-Fi sync settings, binding, pairing and OTA/FOTA state.
 * Getters return values directly. Methods that talk to the device return void and report through a
 * Callbacks.BoolCallback plus a Callbacks.ResponseCallback typed by the reply class. The
 * exceptions are syncFile, which takes separate head and tail callbacks and a StreamBuffer;
 * openWifi, which takes no BoolCallback; restoreFactory, which takes only one; and the two bind
 * methods, which take none.
 */
package com.albeto.sdk.proto;

import com.albeto.sdk.internalimpl.WifiOpenParams;
import com.torsatec.penblesdk.entity.BleDevice;

import java.util.List;

/**
 * Ble 设备 API
 */
public interface BleDeviceApi extends BleApiBase {

    int getMode();

    void syncTime(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TimeSyncRsp> responseCallback);

    void fetchStatus(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetStateRsp> responseCallback);

    /**
     * @descripts 获取设备的序列号
     */
    String getSerialNumber();

    void disconnectAll();

    boolean isOtaMode();

    BleDevice getBleDevice();

    BluetoothLeOperation getOperation();

    void clearRecordFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ClearRecordFileRsp> responseCallback);

    void closeWiFi(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CloseWiFiRsp> responseCallback);

    boolean isPaired();

    void fetchWifiList(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiListRsp> responseCallback);

    int getProtocolVersion();

    int getBatteryLevel();

    /**
     * type, offset and size mirror the fields carried back in SyncAppFileRsp. data is the range's
     * bytes.
     */
    void syncAppFileData(int type, long offset, int size, byte[] data,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncAppFileRsp> responseCallback);

    /**
     * Also answered with SyncAppFileRsp, the same type used by syncAppFileData.
     */
    void syncAppFileInfo(int fileType, long size, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncAppFileRsp> responseCallback);

    /**
     * crc is a 16-bit short; SyncFileTailRsp also reads a 16-bit CRC, but holds it in an int.
     */
    void fileDataCheck(int fileType, short crc, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<FileDataCheckRsp> responseCallback);

    /**
     * setMicGain, readMicGain, setWifiSyncEnable and fetchWifiSyncEnable all answer with
     * CommonSettingsRsp, so a shared handler cannot tell from the type alone which setting
     * replied.
     */
    void setMicGain(int value, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    /**
     * wifiIndex is an int here and in getWifiSyncConfig, but a boxed Long in setWifiSyncTest and
     * getWifiSyncTestResult and a List<Long> in deleteWifiSyncConfig, so callers convert between
     * them.
     */
    void setWifiSyncConfig(int operation, String ssid, String password, int wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SetWifiRsp> responseCallback);

    /**
     * Pause and resume take a sessionId as well as a scene, while startRecord and stopRecord take
     * only the scene.
     */
    void pauseRecord(long sessionId, int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordPauseRsp> responseCallback);

    /**
     * The head reply (session id and status) and the tail reply (session id and 16-bit CRC) arrive
     * at separate callbacks; stopSyncFile takes no session id, so it names no particular transfer.
     */
    void syncFile(long sessionId, long start, long end, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncFileHeadRsp> responseCallbackHead, Callbacks.ResponseCallback<SyncFileTailRsp> responseCallbackTail, StreamBuffer streamBuffer);

    void restoreFactory(Callbacks.BoolCallback boolCallback);

    void setBleEventListener(BleEventListener bleEventListener);

    /**
     * bindDeviceSimple takes the same arguments minus bleDeviceId and sessionId; neither version
     * takes a callback or returns a value.
     */
    void bindDevice(BleDevice bleDevice, String handshakeToken, String deviceToken, String filePath, long bleDeviceId, long sessionId, boolean forceClear);

    void bindDeviceSimple(BleDevice bleDevice, String handshakeToken, String deviceToken, String filePath, boolean forceClear);

    void getWifiSyncTestResult(Long wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWifiResultRsp> responseCallback);

    void setDeviceName(String name, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetBleDeviceNameRsp> responseCallback);

    void deleteWifiSyncConfig(List<Long> wifiIndexes,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteWifiRsp> responseCallback);

    void resumeRecord(long sessionId, int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordResumeRsp> responseCallback);

    void deleteFile(long sessionId, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteRecFileRsp> responseCallback);

    void setWifiSyncTest(Long wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWifiInfoRsp> responseCallback);

    boolean isConnected();

    void startRecord(int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStartRsp> responseCallback);

    boolean setScanning(boolean start);

    void getFileList(long startSessionId, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRecSessionsRsp> responseCallback);

    void setWifiSyncEnable(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    /**
     * Both setDeviceWiFi and openWifi answer with OpenWiFiRsp, even when enable is false;
     * closeWiFi has its own CloseWiFiRsp.
     */
    void setDeviceWiFi(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback);

    void getWifiSyncConfig(int wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiInfoRsp> responseCallback);

    void stopSyncFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncRecFileStopRsp> responseCallback);

    void depair(boolean clear,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<UnpairRsp> responseCallback);

    void fetchOtaFileInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OtaFileInfoRsp> responseCallback);

    boolean isCharging();

    boolean isBusy();

    void release();

    /**
     * True once the handshake has completed on the current connection.
     */
    boolean isInitialized();

    /**
     * Audio channel count of the connected device, the multiplier of the 80-byte Opus frame.
     */
    int getAudioChannel();

    void fetchStorage(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<StorageRsp> responseCallback);

    void stopRecord(int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStopRsp> responseCallback);

    void readMicGain(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchWifiSyncEnable(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setActive(boolean active, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<LogSwitchRsp> responseCallback);

    void openWifi(boolean enable, WifiOpenParams params, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback);

    void getDeviceStatus(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetDeviceStatusRsp> responseCallback);

    /**
     * Paired with interruptFotaPush below; both run without callbacks.
     */
    boolean isFotaPushing();

    void interruptFotaPush();

    SessionCrypto getSessionCrypto();
}
