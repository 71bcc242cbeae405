/*
 * Callback contract through which the SDK reports Bluetooth device events to the app: scan results
 * and scan failures, connection state and handshake outcome, RSSI and MTU, and device replies for
 * recording, storage, log sync, FOTA, charging and battery. Nearly every callback takes the device
 * address first, so one listener can serve several devices and must route by address itself.
 * Replies mostly arrive as parsed response objects, while deviceNewFeature and
 * deviceStatusDetailed hand over the raw bytes unparsed, and deviceNewFeature carries no address
 * at all. Only bleConnectStage and onProgress have default bodies, so every other method must be
 * implemented.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.entity.BleDevice;

/**
 * Sdk状态监听
 */
public interface BleEventListener {
    /**
     * 扫描设备
     *
     * @param scanBleDevice 扫描的数据
     */
    void scanBleDeviceReceiver(BleDevice scanBleDevice);

    /**
     * 链接状态改表
     */
    void btStatusChange(String address, BleState state);

    /**重连次数用完的时候
     * @param error 连接错误的种类
     */
    void bleConnectFail(String address, ProtocolConstants.HandshakeError error);

    /**
     * Empty default body, so a listener overrides it only if it wants the stage and detail strings
     * reported while a connection is being set up.
     */
    default void bleConnectStage(String address, String stage,
                                 String detail) {
    }

    /**
     * 获取芯片rssi
     */
    void rssiChange(String address, int rssi);

    /**
     * 获取mtu
     * @param mtu
     * @param result true 成功
     */
    void mtuChange(String address, int mtu, boolean result);

    /**
     * scan fail
     * @param error 扫描错误的原因
     */
    void scanFail(ProtocolConstants.BleScanError error);

    /**
     * handshakeWaitSure
     * @param connectIntevalSendTime 重连的时候，连接握手间隔时间如果超过这个时间不点击确认进行保存，蓝牙会连接会自动断开
     */
    void handshakeWaitSure(String address, long connectIntevalSendTime);


    /**
     * 请求获取录音设备当前的状态
     */
    void deviceStatusRsp(String address, GetStateRsp getState);

    /**
     * 录音笔开始录音回复
     * @param startRecord 录音状态
     */
    void deviceOpRecordStart(String address, RecordStartRsp startRecord);

    /**
     * 录音笔结束录音回复
     */
    void deviceOpRecordStop(String address, RecordStopRsp stopRecord);


    /**
     * 录音笔配置
     */
    void deviceSwitchWifiMode(String address, StatusRsp status);

    /**
     * 录音笔新特性
     * @param data 原始数据
     */
    void deviceNewFeature(byte[] data);


    /**
     * 通知app当前笔的存储状态
     */
    void deviceOpStorageRsp(String address, StorageRsp storageStatus);


    /**
     * 文件同步数据
     */
    void deviceLogSyncData(String address, int logType, int logTaskIdentify, long logStart, byte[] logData);


    /**
     * Optional progress hook with an empty default; it reports a long offset alongside the int
     * fileTag, and listeners that only need the end and stop replies can ignore it.
     */
    default void onProgress(String address, int fileTag, long offset) {
    }

    /**
     * 自定义的log文件同步结束回复
     */
    void deviceLogSyncEnd(String address, SyncDeviceLogFileEndRsp syncDeviceLogEnd);


    /**
     * 文件同步中断/结束回复
     */
    void deviceLogSyncStop(String address, StopSyncDeviceLogFileRsp syncDeviceLogStop);

    /**
     * 录音笔详细状态
     * @param data 事件原始数据
     */
    void deviceStatusDetailed(String address, byte[] data);

    /**
     * swith record-pause
     */
    void deviceOpRecordPause(String address, RecordPauseRsp pauseRecordRsp);

    /**
     * swith record-resume
     */
    void deviceOpRecordResume(String address, RecordResumeRsp recordResumeRsp);

    /**
     * the new version of the application in the FOTA management system
     */
    void deviceFotaResult(String address, AppFotaPushRsp appFotaPushRsp);

    /**
     * the new version of the firmware in the FOTA management system
     */
    void deviceFotaThirdVersion(String address, GetThirdVersionRsp thirdVersion);

    /**
     * The motor status arrives as a bare int with no wrapper type, so the listener has to
     * interpret the value itself.
     */
    void motorStatus(String address, int motorStatus);

    /**
     * Charging status change listener interface
     * Called when charging status changes
     * This interface is used to notify the SDK user that the charging status has changed
     *
     * @param isCharging true - charging, false - not charging
     */
    void chargingStatusChange(String address, boolean isCharging);

    /**
     * Battery level update listener interface
     * Called when battery level changes
     * This interface is used to notify the SDK user that the battery level has updated
     *
     * @param powerStatus battery level
     */
    void batteryLevelUpdate(String address, int powerStatus);

    /**
     * The device started or ended a Wi-Fi sync on its own (reply 126).
     */
    void deviceWifiSyncStartRsp(String address, int code);

    /**
     * Carries nothing but the address, so the listener learns only which device the event
     * concerns.
     */
    void sendMoreFailDisconnect(String address);
    void stickAngles(String address, AnglesRsp anglesRsp);

}
