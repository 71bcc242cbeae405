package com.albeto.sdk.proto;

import com.albeto.sdk.internalimpl.WifiOpenParams;
import com.torsatec.penblesdk.entity.BleDevice;

import java.util.List;

/**
 * Ble 设备 API
 */
public interface BleDeviceApi extends BleApiBase {

    /**
     * Most async calls take a BoolCallback plus a ResponseCallback typed to the expected response
     * class. The plain getters return state directly.
     */
    int getMode();

    void fetchDetail(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TimeSyncRsp> responseCallback);

    void fetchStatus(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetStateRsp> responseCallback);

    /**
     * @descripts 获取设备名称
     */
    String getName();

    void disconnectAll();

    boolean isOtaMode();

    BleDevice getBleDevice();

    BluetoothLeOperation getStateInfo();

    void clearRecordFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ClearRecordFileRsp> responseCallback);

    void closeWiFi(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CloseWiFiRsp> responseCallback);

    boolean isPaired();

    void fetchWifiList(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiListRsp> responseCallback);

    int getProtocolVersion();

    int getBatteryLevel();

    /**
     * type, offset and size mirror the fields carried back in SyncAppFileRsp. md5 is passed as
     * raw bytes.
     */
    void deleteRecFile(int type, long offset, int size, byte[] md5,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncAppFileRsp> responseCallback);

    /**
     * Also answered with SyncAppFileRsp, the same type used by deleteRecFile.
     */
    void fetchRecFileHead(int fileIndex, long dateVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncAppFileRsp> responseCallback);

    void setShortParam(int level, short dataVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<FileDataCheckRsp> responseCallback);

    void setIndexValue(int value, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void createFile(int fileIndex, String name, String path, int size, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SetWifiRsp> responseCallback);

    void fetchRange(long dataVal, int lowerVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordPauseRsp> responseCallback);

    /**
     * The head and tail arrive as separate responses (SyncFileHeadRsp, then SyncFileTailRsp). The
     * data in between goes to the StreamBuffer.
     */
    void syncFileWithTail(long dateVal, long lowerVal, long upperVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncFileHeadRsp> responseCallbackHead, Callbacks.ResponseCallback<SyncFileTailRsp> responseCallbackTail, StreamBuffer streamBuffer);

    void connect(Callbacks.BoolCallback boolCallback);

    void setBleEventListener(BleEventListener bleEventListener);

    /**
     * Unlike bindDeviceSimple, this also takes bleDeviceId and sessionId.
     */
    void bindDevice(BleDevice bleDevice, String userId, String userToken, String filePath, long bleDeviceId, long sessionId, boolean reserved);

    void bindDeviceSimple(BleDevice bleDevice, String userId, String userToken, String filePath, boolean reserved);

    /**
     * Takes a boxed Long, so null can be passed.
     */
    void deleteRecord(Long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWifiResultRsp> responseCallback);

    void fetchTag(String path, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetBleDeviceNameRsp> responseCallback);

    void deleteFiles(List<Long> resMasage,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteWifiRsp> responseCallback);

    void fetchFileInfo(long dateVal, int indexFileLength, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordResumeRsp> responseCallback);

    void fetchByOffset(long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteRecFileRsp> responseCallback);

    void fetchRecordById(Long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWifiInfoRsp> responseCallback);

    boolean isConnected();

    void startRecord(int message, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStartRsp> responseCallback);

    boolean setNotify(boolean bEnable);

    /**
     * Answered with GetRecSessionsRsp, the type SyncSession stores as fileData.
     */
    void fetchChunk(long messageVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRecSessionsRsp> responseCallback);

    void setNetworkEntry(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setFlag(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback);

    void fetchIntResult(int messageVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiInfoRsp> responseCallback);

    /**
     * Answered with SyncRecFileStopRsp.
     */
    void fetchVersion(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncRecFileStopRsp> responseCallback);

    void setEnabledWithResult(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<UnpairRsp> responseCallback);

    void fetchOtaFileInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OtaFileInfoRsp> responseCallback);

    boolean isReady();

    boolean isBusy();

    void release();

    /**
     * True once the handshake has completed on the current connection.
     */
    boolean isInitialized();

    /**
     * Audio channel count of the connected device, the multiplier of the 80-byte Opus frame.
     */
    int getTotalSize();

    void fetchStorage(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<StorageRsp> responseCallback);

    void fetchIntProgress(int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStopRsp> responseCallback);

    void syncTime(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchWifiSyncEnable(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setActive(boolean active, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<LogSwitchRsp> responseCallback);

    void openWifi(boolean enable, WifiOpenParams params, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback);

    void fetchModeFlag(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetDeviceStatusRsp> responseCallback);

    boolean isFotaPushing();

    void interruptFotaPush();

    SessionCrypto getSessionCrypto();
}
