/*
 * Declares the callbacks through which device events reach the app: connection and scanning,
 * binding, recording, file sync and transfer, device status, firmware update and Wi-Fi sync
 * settings. No method returns a value, so an implementer can only observe events, and any callback
 * it does not override simply drops its event. The interface keeps no state and imposes no call
 * order of its own.
 */
package sdk

import com.torsatec.penblesdk.entity.BleDevice
import com.torsatec.penblesdk.entity.BleFile

/**
 * Device agent listener interface
 * Provides callbacks for device events
 *
 * Note: All methods have default empty implementations
 * Override only the methods you need
 */
interface AlbetoDeviceAgentListener {

    fun bleConnectState(state: Int) {}

    fun bleScanResult(devices: List<BleDevice>) {}

    fun bleScanOverTime() {}
    /**
     * Only stage is non-null here; sn and detail may arrive as null.
     */
    fun bleConnectStage(sn: String?, stage: String, detail: String?) {}

    fun bleBind(sn: String?, status: Int, protVersion: Int, timezone: Int) {}

    fun bleDepair(status: Int) {}

    fun bleSyncFileStop() {}

    fun bleDataComplete() {}

    fun bleSyncFileHead(sessionId: Long, status: Int) {}

    fun bleSyncFileTail(sessionId: Long, crc: Int) {}

    fun bleDeleteFile(
        sessionId: Long,
        status: Int,
    ) {}



    fun bleTimeSync(timezone: Int, stamp: Long) {}



    fun bleDeviceName(name: String?) {}

    fun blePenState(state: Int, privacy: Int, keyState: Int, uDisk: Int)  {}


    /**
     * The new and previous power values arrive together, so a listener can compare them without
     * storing its own copy.
     */
    fun blePowerChange(power: Int, oldPower: Int) {}

    fun bleStorage(total: Long, free: Long, duration: Long) {}

    fun bleChargingState(isCharging: Boolean, level: Int) {}


    fun bleRecordStateRefreshed(isRecording: Boolean, sessionId: Long) {}
    fun bleRecordStart(
        sessionId: Long,
        start: Long,
        status: Int,
        scene: Int,
        startTime: Long,
        reason: Int
    ) {}
    /**
     * Takes the same parameters as bleRecordPause, so one handler can serve both stop and pause
     * events.
     */
    fun bleRecordStop(
        sessionId: Long,
        reason: Int,
        fileExist: Boolean,
        fileSize: Long
    ) {}
    fun bleRecordPause(
        sessionId: Long,
        reason: Int,
        fileExist: Boolean,
        fileSize: Long
    ) {}
    /**
     * Matches bleRecordStart except that no reason parameter is passed.
     */
    fun bleRecordResume(sessionId: Long, start: Long, status: Int, scene: Int, startTime: Long) {}

    fun bleFileList(files: List<BleFile>) {}

    fun bleData(sessionId: Long, start: Long, data: ByteArray) {}

    fun bleFotaResult(uid: Long, status: Int, message: String?) {}

    fun bleMicGain(value: Int) {}
    
    // Wi-Fi Sync related callbacks
    fun onWifiSyncEnabled(value: Int) {}
    fun onWifiSyncListReceived(list: List<Long>) {}
    fun onWifiSyncConfigReceived(index: Long, ssid: String, password: String) {}
    fun onWifiSyncConfigSet(result: Int) {}
    fun onWifiSyncTestStarted(index: Long) {}
    fun onWifiSyncTestResult(index: Long, result: Int, rawCode: Long) {}
    fun onWifiSyncDeleteResult(result: Int) {}
    fun bleWiFiOpen(status: Int, wifiName: String, wholeName: String, wifiPass: String) {}
}
