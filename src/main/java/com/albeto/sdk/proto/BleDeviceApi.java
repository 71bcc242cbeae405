package com.albeto.sdk.proto;

import android.bluetooth.le.ScanFilter;

import com.torsatec.penblesdk.entity.BleDevice;

import java.util.ArrayList;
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

    /**
     * @descripts 获取设备的序列号
     */
    String getSerialNumber();

    void setDefault(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetLedStatusRsp> responseCallback);

    void resetPassword(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ResetPasswordRsp> responseCallback);

    void release2();

    void fetchStatus(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<WifiStatusRsp> responseCallback);

    /**
     * @descripts 获取设备名称
     */
    String getName();

    void fetchCalibrate(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CalibrateRsp> responseCallback);

    void disconnectAll();

    void setPending(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchBatteryInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetFlashCidRsp> responseCallback);

    boolean isOtaMode();

    BleDevice getBleDevice();

    void fetchCommonSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void resetFindMy(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ResetFindMyRsp> responseCallback);

    BleState getDeviceConfig();

    void unpairDevice(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<UnpairRsp> responseCallback);

    BluetoothLeOperation getStateInfo();

    void setCommonSetting(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setQuiet(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    boolean isMuted();

    /**
     * @description: 绑定是否已经完成
     */
    Boolean getBoundState();

    void setBoundFlag(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void clearRecordFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ClearRecordFileRsp> responseCallback);

    boolean isCharging();

    void closeWiFi(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CloseWiFiRsp> responseCallback);

    boolean isRecording();

    void setOnOff(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    boolean isRunning();

    void close();

    void setCommonSettingValue(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setMutedFlag(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    boolean isPaired();

    void fetchWifiList(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiListRsp> responseCallback);

    void setEnabled(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ExecutionRsp> responseCallback);

    boolean isEnabled();

    void fetchConfig(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetSsnRsp> responseCallback);

    boolean isScanning();

    int getProtocolVersion();

    void testWebsocket(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWebsocketRsp> responseCallback);

    int getBatteryLevel();

    /**
     * One GetRecTagsRsp holds at most 20 tags. Compare getTotals with getIndex plus getActualCount
     * to see whether more tags remain.
     */
    void fetchRecTags(int type, int offset, int size, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRecTagsRsp> responseCallback);

    void fetchFileSegment(int fileIndex, int indexFileLength, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteDeviceLogFileRsp> responseCallback);

    /**
     * Has three result channels: the start response, per-chunk LogFileChunk values, and the end
     * response.
     */
    void startFileSync(int fileIndex, int indexFileLength,Callbacks.BoolCallback boolCallback,Callbacks.ResponseCallback<StartSyncDeviceLogFileRsp> responseCallbackStart,Callbacks.ValueCallback<LogFileChunk> responseCallbackSync,Callbacks.ResponseCallback<SyncDeviceLogFileEndRsp> responseCallbackEnd);

    /**
     * type, offset and size mirror the fields carried back in SyncRecFileDelRsp. md5 is passed as
     * raw bytes.
     */
    void deleteRecFile(int type, long offset, int size, byte[] md5,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncRecFileDelRsp> responseCallback);

    /**
     * Also answered with SyncRecFileDelRsp, the same type used by deleteRecFile.
     */
    void fetchRecFileHead(int fileIndex, long dateVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncRecFileDelRsp> responseCallback);

    void setIndexValue(int value, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    /**
     * Same parameters as startTransfer. Received data is delivered through the StreamBuffer.
     */
    void startTransferWithCallback(int message, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStartRsp> responseCallback, StreamBuffer streamBuffer);

    /**
     * Gets no typed response, only the BoolCallback and the StreamBuffer.
     */
    void sendRaw(int indexFileLength, Callbacks.BoolCallback boolCallback, StreamBuffer streamBuffer);

    void setFileName(int fileIndex, String name, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TextFieldPacket> responseCallback);

    void createFile(int fileIndex, String name, String path, int size, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SetWifiRsp> responseCallback);

    void setShortParam(int level, short dataVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ShortParamRsp> responseCallback);

    void fetchRange(long dataVal, int lowerVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordPauseRsp> responseCallback);

    void fetchFileData(long dateVal, long lowerVal, int upperVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<AlarmRecRsp> responseCallback);

    /**
     * The head and tail arrive as separate responses (SyncFileHeadRsp, then SyncFileTailRsp). The
     * data in between goes to the StreamBuffer.
     */
    void syncFileWithTail(long dateVal, long lowerVal, long upperVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncFileHeadRsp> responseCallbackHead, Callbacks.ResponseCallback<SyncFileTailRsp> responseCallbackTail, StreamBuffer streamBuffer);

    void fetchFileCheck(long dateVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<FileCheckRsp> responseCallback);

    /**
     * Answered with GetRecSessionsRsp, the type SyncSession stores as fileData.
     */
    void fetchFileChunk(long dateVal, boolean lowerVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRecSessionsRsp> responseCallback);

    void connect(Callbacks.BoolCallback boolCallback);

    void setCommonFlag(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    /**
     * Here the BoolCallback is named errorCallback. The StreamBuffer receives incoming data.
     */
    void connectDevice(Callbacks.BoolCallback errorCallback,StreamBuffer streamBuffer);

    void fetchWithParam(WebSocketTypeReq.WebSocketType type, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<WebsocketInfoRsp> responseCallback);

    void fetchWithName(WebSocketTypeReq.WebSocketType type, String value, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<WebsocketInfoRsp> responseCallback);

    void setBleEventListener(BleEventListener bleEventListener);

    /**
     * Settings below take ProtocolConstants enums rather than raw ints.
     */
    void setAutoOffTimer(ProtocolConstants.AutoOffTimer state,Callbacks.BoolCallback boolCallback,Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setSettingAccess(ProtocolConstants.DeviceSettings.SettingAccess t, int messageVal, long firstValue,long secondValue, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setSwitchState(ProtocolConstants.SwitchState state,Callbacks.BoolCallback boolCallback,Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setShutdownTarget(ProtocolConstants.ShutdownTarget dataVal,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    /**
     * Unlike bindDeviceSimple, this also takes bleDeviceId and sessionId.
     */
    void bindDevice(BleDevice bleDevice, String userId, String userToken, String filePath, long bleDeviceId, long sessionId, boolean reserved);

    void bindDeviceSimple(BleDevice bleDevice, String userId, String userToken, String filePath, boolean reserved);

    /**
     * Takes a boxed Long, so null can be passed.
     */
    void deleteRecord(Long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteRecordRsp> responseCallback);

    void setMacAddress(String mac);

    void fetchTag(String path, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<FetchTagRsp> responseCallback);

    void fetchPairInfo(String value,String valueTwo, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SetRouterSsidRsp> responseCallback);

    /**
     * Progress is reported through OtaCallback instead of a BoolCallback/ResponseCallback pair.
     */
    void updateFirmware(String otaUrl, String newVersion, String md5, int packetSize, Callbacks.OtaCallback otaCallback);

    /**
     * Same as updateFirmware with an added force flag.
     */
    void updateFirmwareForced(String otaUrl, String newVersion, String md5, int packetSize, boolean force, Callbacks.OtaCallback otaCallback);

    /**
     * Requires a concrete ArrayList of MotorCmd.
     */
    void sendMotorCmds(ArrayList<MotorCmd> messageVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<MotorCmdRsp> responseCallback);

    void deleteFiles(List<Long> resMasage,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteWifiRsp> responseCallback);

    void setRecordParams(boolean on, int level, int source, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DataEntryRsp> responseCallback);

    void setSwitch(boolean enable, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<PrivacySetRsp> responseCallback);

    void setNamedFlag(boolean enable,String name,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback);

    boolean isSupported(int mode);

    /**
     * Has the same signature as filterMatches.
     */
    boolean matchesFilter(ScanFilter filter);

    void setVolumeLevel(int level);

    void setRecordingEnabled(int ble, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void startTransfer(int message, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStartRsp> responseCallback, StreamBuffer streamBuffer);

    void fetchFileInfo(long dateVal, int indexFileLength, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordResumeRsp> responseCallback);

    void fetchByOffset(long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStopRsp> responseCallback);

    /**
     * Reports only through the errorCallback.
     */
    void disconnectDevice(Callbacks.BoolCallback errorCallback);

    void fetchStorageInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncEyeDataRsp> responseCallback);

    void setOption(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchRecordById(Long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordInfoRsp> responseCallback);

    void fetchByName(String tagKey, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeviceIdRsp> responseCallback);

    void setFlagWithCallback(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetLedStatusRsp2> responseCallback);

    boolean isConnected();

    boolean filterMatches(ScanFilter filter);

    boolean setAutoConnect(boolean bEnable);

    int getDeviceVersion();

    void startRecord(int message, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStartRsp> responseCallback);

    void setLongValue(long resVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchDeviceId(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeviceIdRsp> responseCallback);

    void setNetworkOption(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchByString(String tagKey, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<WebsocketInfoRsp> responseCallback);

    void setBoolOption(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<BoolOptionRsp> responseCallback);

    boolean setNotify(boolean bEnable);

    void fetchDeviceLogFileList(int file, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetDeviceLogFileListRsp> responseCallback);

    /**
     * Also answered with GetRecSessionsRsp, like fetchFileChunk.
     */
    void fetchChunk(long messageVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRecSessionsRsp> responseCallback);

    void fetchMotorCmds(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetMotorCmdsRsp> responseCallback);

    void setNetworkEntry(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchByKey(String value, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<WebsocketInfoRsp> responseCallback);

    void setFlag(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback);

    void fetchIntResult(int messageVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiInfoRsp> responseCallback);

    void setDeviceTime(long messageVal,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchThirdVersion(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetThirdVersionRsp> responseCallback);

    void setNetworkConfig(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchByPath(String path, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<WebsocketInfoRsp> responseCallback);

    void setEnabledFlag(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SSNDetailRsp> responseCallback);

    /**
     * Takes no callback, like close and disconnectAll.
     */
    void disconnect();

    void setVPCConfig(int model,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setLongField(long messageVal,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    /**
     * Answered with SyncRecFileStopRsp.
     */
    void fetchVersion(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncRecFileStopRsp> responseCallback);

    void setBoolFlag(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setIntSetting(int settingSet, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setLongOption(long messageVal,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setStateFlag(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setEnabledWithResult(boolean enable,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ExecutionRsp> responseCallback);

    void setIntState(int state, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setKeyCommand(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setLevel(int level,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchOtaFileInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OtaFileInfoRsp> responseCallback);

    boolean isReady();

    void setIntMode(int messageVal,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void applySettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchIndexed(int index, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<StringPayloadRsp> responseCallback);

    void fetchBleDeviceName(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetBleDeviceNameRsp> responseCallback);

    String getMacAddress();

    void fetchIntRange(int dataVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordPauseRsp> responseCallback);

    void saveSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchProgress(int index, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetDeviceStatusRsp> responseCallback);

    void fetchModeInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ModeInfoRsp> responseCallback);

    void setIntParam(int paramSet,Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void syncSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setStorageFlag(int messageVal, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchSettingsInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SettingsInfoRsp> responseCallback);

    void fetchIntInfo(int index, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordResumeRsp> responseCallback) ;

    void confirmSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    boolean isBusy();

    /**
     * release and release2 are separate methods.
     */
    void release();

    void fetchIntData(int indexName, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetDeviceLogFileListRsp> responseCallback);

    void refreshSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void fetchRouterSsid(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRouterSsidRsp> responseCallback);

    boolean isAuthenticated();

    void clearEyeData(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ClearEyeDataRsp> responseCallback);

    void commitSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    int getVolume();

    void updateSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    void setFlagValue(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetLedStatusRsp2> responseCallback);

    void stopSyncDeviceLogFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<StopSyncDeviceLogFileRsp> responseCallback);

    void sendSettings(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback);

    boolean isSyncing();

    String getSerial();

    void fetchDataEntry(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DataEntryRsp> responseCallback);

    void reset();

    void fetchAlarmRec(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<AlarmRecRsp> responseCallback);
}
