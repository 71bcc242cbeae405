/*
 * Bridges an Android app to a BLE recording device: each public static call forwards to whichever
 * agent AgentManager currently reports, and device replies come back either through per-call
 * callbacks or through the shared bridgeListener. Both paths turn protocol response objects into
 * calls on the single app-supplied AlbetoDeviceAgentListener. initSDK stores the application
 * context and registers bridgeListener; startScan and both connect methods also register it if
 * initSDK has not. A recovery token field marks the current connection attempt as a recovery for
 * logging, and is cleared by a normal connect, a failure or a disconnect. Battery and charging
 * events push device metadata to a server, while firmware, audio export and WiFi transfer are
 * delegated to other managers.
 */
package sdk

import android.content.Context
import android.util.Log
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.AppFotaPushRsp
import com.albeto.sdk.proto.BleDeviceApi
import com.albeto.sdk.proto.BleEventListener
import com.albeto.sdk.proto.BleLogger
import com.albeto.sdk.proto.BleState
import com.albeto.sdk.proto.BluetoothLeOperation
import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.ClearRecordFileRsp
import com.albeto.sdk.proto.CloseWiFiRsp
import com.albeto.sdk.proto.CodecFactory
import com.albeto.sdk.proto.CommonSettingsRsp
import com.albeto.sdk.proto.DeleteWifiRsp
import com.albeto.sdk.proto.GetBleDeviceNameRsp
import com.albeto.sdk.proto.GetRecSessionsRsp
import com.albeto.sdk.proto.GetStateRsp
import com.albeto.sdk.proto.GetThirdVersionRsp
import com.albeto.sdk.proto.GetWifiInfoRsp
import com.albeto.sdk.proto.GetWifiListRsp
import com.albeto.sdk.proto.LogSwitchRsp
import com.albeto.sdk.proto.OpenWiFiRsp
import com.albeto.sdk.proto.ProtocolConstants.BleScanError
import com.albeto.sdk.proto.ProtocolConstants.DeviceState
import com.albeto.sdk.proto.ProtocolConstants.HandshakeError
import com.albeto.sdk.proto.ProtocolConstants.SwitchState
import com.albeto.sdk.proto.RecordPauseRsp
import com.albeto.sdk.proto.RecordResumeRsp
import com.albeto.sdk.proto.RecordStartRsp
import com.albeto.sdk.proto.RecordStopRsp
import com.albeto.sdk.proto.SetWifiRsp
import com.albeto.sdk.proto.StatusRsp
import com.albeto.sdk.proto.StorageRsp
import com.albeto.sdk.proto.SyncDeviceLogFileEndRsp
import com.albeto.sdk.proto.SyncFileHeadRsp
import com.albeto.sdk.proto.SyncFileTailRsp
import com.albeto.sdk.proto.DeleteRecFileRsp
import com.albeto.sdk.proto.SyncRecFileStopRsp
import com.albeto.sdk.proto.TestWifiInfoRsp
import com.albeto.sdk.proto.TestWifiResultRsp
import com.albeto.sdk.proto.TimeSyncRsp
import com.albeto.sdk.proto.StopSyncDeviceLogFileRsp
import com.albeto.sdk.proto.AnglesRsp
import com.albeto.sdk.proto.VoiceDataListener
import com.torsatec.penblesdk.entity.BleDevice
import java.io.File
import sdk.audio.AudioExportFormat
import sdk.audio.AudioExporter
import sdk.ble.wifi.IWifiTransferAgent
import sdk.firmware.FirmwareUpdateCallback
import sdk.firmware.FirmwareUpdateInfo
import sdk.firmware.FirmwareUpdateManager
import sdk.network.manager.PartnerApiManager
import sdk.network.model.DeviceMetadata
import sdk.network.model.DeviceMetadataConfig
import sdk.network.model.MetadataRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AlbetoDeviceAgent {

    /**
     * Passed wherever the agent takes a "request sent" boolean callback; it ignores the value, so
     * callers that use it react only to the response callback.
     */
    private val noopRequest = object : Callbacks.BoolCallback {
        override fun onCallback(b: Boolean) {}
    }

    /**
     * Scan results keyed by serial number in insertion order. A device seen again replaces its
     * entry but keeps its position, so the list sent to the listener never holds two entries with
     * the same serial number. Emptied by each startScan.
     */
    private val scannedDevices = linkedMapOf<String, BleDevice>()

    /**
     * Receives every event this object forwards; all calls on it are safe calls, so events
     * arriving while it is null are dropped.
     */
    @JvmStatic
    var listener: AlbetoDeviceAgentListener? = null
    /**
     * Guards AgentManager.addListener so this object adds bridgeListener through its own paths
     * only once.
     */
    private var agentRegistered = false
    /** 恢复模式 token，仅用于诊断：标记当前连接是否为恢复连接 */
    @Volatile
    private var pendingRecoveryToken: String? = null

    /**
     * Evaluated on every access, so each call reaches the agent that is current at that moment.
     * When there is no manager or no agent it is null, and the public methods that use it do
     * nothing.
     */
    private val bleAgent: BleDeviceApi?
        get() = AgentManager.getInstance()?.getCurrentAgent()

    /**
     * Registered with NiceBuildSdk.initSdk and with AgentManager; converts agent events into
     * listener calls. Connection states are reported as 1 connected, 0 disconnected and 2 failed.
     */
    private val bridgeListener = object : BleEventListener {

        override fun batteryLevelUpdate(sn: String?, level: Int) {
            listener?.blePowerChange(level, 0)
            reportDeviceMetadata()
        }

        // Always reports state 2. In recovery mode it also leaves recovery mode, so events from a
        // later attempt are not logged as part of this recovery.
        override fun bleConnectFail(sn: String?, connectFailed: HandshakeError) {
            android.util.Log.w("AlbetoDeviceAgent", "bleConnectFail sn=$sn reason=${connectFailed.name}${if (pendingRecoveryToken != null) " [recoveryConnect]" else ""}")
            if (pendingRecoveryToken != null) {
                if (connectFailed == HandshakeError.TOKEN_NOT_MARCH) {
                    android.util.Log.w("AlbetoDeviceAgent", "recoveryConnect: 设备拒绝历史 token（TOKEN_NOT_MARCH）→ 历史 id 可能有误或 bind_history 不全")
                }
                pendingRecoveryToken = null
            }
            listener?.bleConnectState(2)
        }

        override fun bleConnectStage(sn: String?, stage: String, detail: String?) {
            android.util.Log.i("AlbetoDeviceAgent", "bleConnectStage sn=$sn stage=$stage${if (detail != null) " detail=$detail" else ""}")
            // recoveryConnect 诊断：非 status_0 的握手状态视为被拒
            if (pendingRecoveryToken != null && detail != null && detail.startsWith("status_") && detail != "status_0") {
                android.util.Log.w("AlbetoDeviceAgent", "recoveryConnect: handshake rejected $detail (status_1=token不匹配 → 历史 id 可能有误或 bind_history 不全)")
            }
            // Stage events reach the listener unchanged whether or not a recovery is in progress;
            // only the logging above depends on it.
            listener?.bleConnectStage(sn, stage, detail)
        }

        // Only CONNECTED and DISCONNECTED are reported; other states are ignored. On CONNECTED,
        // bleBind receives the protocol version in both version slots, or 0 for both if the agent
        // has gone.
        override fun btStatusChange(sn: String?, status: BleState) {
            when (status) {
                BleState.CONNECTED -> {
                    listener?.bleConnectState(1)
                    listener?.bleBind(
                        sn,
                        0,
                        bleAgent?.protocolVersion ?: 0,
                        bleAgent?.protocolVersion ?: 0
                    )
                }
                BleState.DISCONNECTED -> {
                    // A disconnect ends recovery mode, so later stage or failure events are not
                    // tagged as recovery.
                    if (pendingRecoveryToken != null) {
                        android.util.Log.i("AlbetoDeviceAgent", "recoveryConnect end: disconnected sn=$sn")
                        pendingRecoveryToken = null
                    }
                    listener?.bleConnectState(0)
                }
                else -> {}
            }
        }

        // The battery level is read from the agent at the time of the event, with 0 when there is
        // no agent.
        override fun chargingStatusChange(mac: String?, state: Boolean) {
            listener?.bleChargingState(state, bleAgent?.batteryLevel ?: 0)
            reportDeviceMetadata()
        }

        override fun deviceFotaResult(sn: String?, fotaPushBean: AppFotaPushRsp) {
            listener?.bleFotaResult(fotaPushBean.uid, fotaPushBean.status, fotaPushBean.versionName)
        }

        override fun deviceFotaThirdVersion(sn: String?, iGetThirdVersion: GetThirdVersionRsp) {
        }

        override fun deviceLogSyncEnd(sn: String?, iHandshakeSure: SyncDeviceLogFileEndRsp) {
        }

        override fun deviceLogSyncStop(sn: String?, iHandshakeSure: StopSyncDeviceLogFileRsp) {
        }

        override fun deviceOpRecordPause(sn: String?, iPenLocation: RecordPauseRsp) {
            listener?.bleRecordPause(iPenLocation.sessionId, 0, false, 0L)
        }

        override fun deviceOpRecordResume(sn: String?, resumeRsp: RecordResumeRsp) {
            listener?.bleRecordResume(resumeRsp.sessionId, 0, 0, 0, 0)
        }

        // The session id, start value and status come from the response; the last three arguments
        // are fixed zeros.
        override fun deviceOpRecordStart(sn: String?, startRsp: RecordStartRsp) {
            listener?.bleRecordStart(
                startRsp.sessionId,
                startRsp.start,
                startRsp.status,
                0,
                0,
                0
            )
        }

        override fun deviceOpRecordStop(sn: String?, stopRsp: RecordStopRsp) {
            listener?.bleRecordStop(stopRsp.sessionId, 0, false, 0L)
        }

        override fun deviceOpStorageRsp(sn: String?, value: StorageRsp) {
            listener?.bleStorage(value.total, value.free, value.duration)
        }

        override fun deviceStatusDetailed(sn: String?, value: ByteArray) {
        }

        // The two boolean flags become 1 or 0, the same mapping getState uses for its response.
        override fun deviceStatusRsp(sn: String?, value: GetStateRsp) {
            listener?.blePenState(
                value.state.toInt(),
                if (value.isPrivacyEnable) 1 else 0,
                value.keyStateCode.toInt(),
                if (value.isUsbState) 1 else 0
            )
        }

        override fun deviceSwitchWifiMode(sn: String?, value: StatusRsp) {
        }

        override fun deviceWifiSyncStartRsp(sn: String?, iPenLocation: Int) {
        }

        override fun handshakeWaitSure(sn: String?, timeOut: Long) {
        }

        override fun motorStatus(sn: String?, iPenLocation: Int) {
        }

        override fun mtuChange(sn: String?, mtu: Int, successful: Boolean) {
        }

        override fun rssiChange(mac: String?, rssi: Int) {
        }

        // Devices with a null or empty serial number are never stored or reported. Each accepted
        // device resends the whole accumulated list, not just the new entry.
        override fun scanBleDeviceReceiver(device: BleDevice) {
            device.serialNumber?.takeIf { it.isNotEmpty() }?.let { sn ->
                scannedDevices[sn] = device
                listener?.bleScanResult(scannedDevices.values.toList())
            }
        }

        override fun scanFail(errorCode: BleScanError) {
        }

        override fun sendMoreFailDisconnect(sn: String?) {
        }

        override fun stickAngles(sn: String?, value: AnglesRsp) {
        }

        override fun deviceLogSyncData(
            sn: String?,
            logType: Int,
            logIndex: Int,
            offset: Long,
            data: ByteArray
        ) {
        }

        // Reaches the firmware manager only after initSDK has set appContext; before that, these
        // frames are dropped.
        override fun deviceNewFeature(value: ByteArray) {
            // Frames no request waits for include the device's firmware transfer reports.
            appContext?.let { FirmwareUpdateManager.getInstance(it) }?.onDeviceNotification(value)
        }

    }

    /**
     * The base URL passed to initSdk is customDomain prefixed with the https scheme, and the bare
     * domain is also passed. The context is stored first, so firmware calls and deviceNewFeature
     * forwarding work as soon as this returns.
     */
    @JvmStatic
    @JvmOverloads
    fun initSDK(context: Context, userAccessToken: String, customDomain: String, extra: Map<String, String> = emptyMap()) {
        appContext = context.applicationContext
        NiceBuildSdk.initSdk(
            context,
            null,
            null,
            bridgeListener,
            "https://$customDomain",
            extra,
            customDomain,
            userAccessToken
        )
        // initSdk runs again on every call, but the AgentManager registration below happens only
        // the first time.
        if (agentRegistered) return
        AgentManager.getInstance()?.addListener(bridgeListener)
        agentRegistered = true
    }

    @JvmStatic
    fun startScan() {
        // Clearing first makes the first list reported in this scan contain only devices seen
        // during it.
        scannedDevices.clear()
        if (!agentRegistered) {
            AgentManager.getInstance()?.addListener(bridgeListener)
            agentRegistered = true
        }
        bleAgent?.setScanning(true)
    }

    @JvmStatic
    fun stopScan() {
        // Leaves scannedDevices as it is; the next startScan clears it.
        bleAgent?.setScanning(false)
    }

    /** @param deviceToken 设备 token，默认空字符串 */
    @JvmStatic
    @JvmOverloads
    fun connectBleDevice(device: BleDevice, deviceToken: String = "") {
        // Same registration guard as startScan, so connecting works even without a prior scan or
        // initSDK.
        if (!agentRegistered) {
            AgentManager.getInstance()?.addListener(bridgeListener)
            agentRegistered = true
        }
        // A normal connect replaces any recovery attempt, so its events must no longer be tagged
        // as recovery.
        if (pendingRecoveryToken != null) {
            android.util.Log.i("AlbetoDeviceAgent", "connectBleDevice: 普通连接发起，退出恢复模式")
            pendingRecoveryToken = null
        }
        // The handshake token comes from NiceBuildSdk, and deviceToken is passed separately; its
        // empty default is passed through unchanged.
        bleAgent?.bindDeviceSimple(
            device,
            NiceBuildSdk.resolveHandshakeToken(),
            deviceToken,
            "",
            false // isForceClear
        )
    }

    @JvmStatic
    fun disconnect() {
        // Makes no listener call itself; the disconnected state is reported only if the agent
        // later raises btStatusChange.
        bleAgent?.release()
    }

    /**
     * 恢复连接：走 0xFE20 PRE_HANDSHAKE_AND_CLEAR，配置包 data 传入「历史/恢复用的 token」（非 BLE MAC）。
     *
     * @param device 当前扫描到的待连设备
     * @param historicalUserId 历史用户 id，32 位 hex（必填；两种格式均可：纯 32 hex，或带 client_user_ 前缀，内部会去掉前缀及 '-'）
     */
    @JvmStatic
    fun recoveryConnectBleDevice(device: BleDevice, historicalUserId: String) {
        if (!agentRegistered) {
            AgentManager.getInstance()?.addListener(bridgeListener)
            agentRegistered = true
        }
        // 同时接受 'client_user_xxx' 与纯 id，并去掉 '-'
        val cleaned = historicalUserId
            .removePrefix("client_user_")
            .replace("-", "")
        val handshakeToken = cleaned
        // An id that is empty after cleaning reports failure state 2 and returns before entering
        // recovery mode, so nothing is sent to the device.
        if (handshakeToken.isEmpty()) {
            android.util.Log.e("AlbetoDeviceAgent", "recoveryConnect: historicalUserId 为空，中止")
            listener?.bleConnectState(2)
            return
        }
        // A length other than 32 only logs a warning; the connection still proceeds with the token
        // as it is.
        if (handshakeToken.length != 32) {
            android.util.Log.w("AlbetoDeviceAgent", "recoveryConnect WARNING: token 长度=${handshakeToken.length}，预期 32 hex（底层会补零/截断）")
        }
        // Set before bindDeviceSimple so the stage, failure and disconnect events raised by this
        // attempt are logged as recovery.
        pendingRecoveryToken = handshakeToken
        // Only the first four characters of the id and the token are written to the log.
        android.util.Log.i(
            "AlbetoDeviceAgent",
            "recoveryConnect start sn=${device.serialNumber} protVersion=${device.portVersion} " +
                "historicalUserId=${historicalUserId.take(4)}*** handshakeToken=${handshakeToken.take(4)}*** " +
                "isForceClear=true (PRE_HANDSHAKE_AND_CLEAR/0xFE20)"
        )
        // Unlike connectBleDevice, the historical token is the handshake token, the device token
        // is empty and the last flag is true.
        bleAgent?.bindDeviceSimple(
            device,
            handshakeToken,
            "",
            "",
            true
        )
    }

    @JvmStatic
    @JvmOverloads
    fun depair(clear: Boolean = false) {
        // The listener gets 0 when a depair response arrives and -1 when the response is null.
        bleAgent?.depair(
            clear,
            noopRequest
        ) { unbindRsp ->
            listener?.bleDepair(if (unbindRsp != null) 0 else -1)
        }
    }

    @JvmStatic
    fun restoreFactory() {
        // Only the send callback is supplied, and it is empty, so the listener is never told the
        // outcome.
        bleAgent?.restoreFactory(::onRestoreFactorySent)
    }

    @JvmStatic
    fun getState() {
        // Same mapping as bridgeListener.deviceStatusRsp; a null response produces no listener
        // call.
        bleAgent?.fetchStatus(noopRequest, object : Callbacks.ResponseCallback<GetStateRsp> {
            override fun onCallback(t: GetStateRsp?) {
                t?.let {
                    listener?.blePenState(
                        it.state.toInt(),
                        if (it.isPrivacyEnable) 1 else 0,
                        it.keyStateCode.toInt(),
                        if (it.isUsbState) 1 else 0
                    )
                }
            }
        })
    }

    @JvmStatic
    fun refreshRecordState() {
        bleAgent?.fetchStatus(noopRequest, object : Callbacks.ResponseCallback<GetStateRsp> {
            override fun onCallback(t: GetStateRsp?) {
                t?.let {
                    val deviceState = it.deviceMode
                    // Recording is true only when deviceMode is RECORD or RECORDING; the session
                    // id is passed along either way.
                    val isRecording = deviceState == DeviceState.RECORD || deviceState == DeviceState.RECORDING
                    listener?.bleRecordStateRefreshed(isRecording, it.sessionId)
                }
            }
        })
    }

    @JvmStatic
    fun getStorage() {
        // A null storage response produces no listener call.
        bleAgent?.fetchStorage(::onStorageRequestSent, ::handleStorage)
    }

    @JvmStatic
    @JvmOverloads
    fun getFileList(startSessionId: Long = 0L) {
        // startSessionId defaults to 0; the response goes through handleFileList, which turns a
        // null reply into an empty list.
        bleAgent?.getFileList(startSessionId, ::onFileListRequestSent) { t ->
            handleFileList(t)
        }
    }

    @JvmStatic
    fun syncFile(sessionId: Long, start: Long, end: Long) {
        // Without an agent it returns before building the sink, so no callbacks are created.
        val api = bleAgent ?: return
        val callback = CodecFactory.createSink()
        // Each decoded chunk is tagged with the sessionId of this call before reaching the
        // listener.
        callback.setOriginalDataCallBack(VoiceDataListener<ByteArray> { bytes, packOffset ->
            handleData(sessionId, bytes, packOffset)
        })
        // Called when the sink finishes; the reason code it receives is not passed on.
        callback.setFinishCallBack(::handleDataComplete)

        api.syncFile(
            sessionId,
            start,
            end,
            ::onSyncFileSent,
            ::handleSyncFileHead,
            ::handleSyncFileTail,
            callback
        )
    }

    @JvmStatic
    fun stopSyncFile() {
        bleAgent?.stopSyncFile(::onStopSyncFileSent, ::handleSyncFileStop)
    }

    @JvmStatic
    fun deleteFile(sessionId: Long) {
        val api = bleAgent
        // The sessionId is captured in the lambda because the reply is reported under it, with
        // status -1 when the reply is null.
        api?.deleteFile(
            sessionId,
            ::onDeleteFileSent,
        ) {
            handleDeleteFile(sessionId, it)
        }
    }

    /**
     * Public, unlike the other response handlers. A null result produces no listener call.
     */
    fun handleMicGainRead(result: CommonSettingsRsp?) {
        result?.let { listener?.bleMicGain(it.value.toInt()) }
    }

    @JvmStatic
    fun setMicGain(value: Int) {
        // If the reply is null the listener receives the requested value instead of a value read
        // from the device.
        bleAgent?.setMicGain(value, ::onSetMicGainSent) { t ->
            handleMicGain(value, t)
        }
    }

    @JvmStatic
    fun readMicGain() {
        bleAgent?.readMicGain(
            ::onReadMicGainSent,
            ::handleMicGainRead
        )
    }

    @JvmStatic
    fun setDeviceName(name: String) {
        // The listener always receives the requested name, not a name read from the reply.
        bleAgent?.setDeviceName(name, ::onSetDeviceNameSent) { t ->
            handleDeviceName(name, t)
        }
    }

    @JvmStatic
    fun setDeviceActive(status: Int) {
        // Any nonzero status enables, for example 2 is treated like 1.
        bleAgent?.setActive(status != 0, ::onSetDeviceActiveSent, ::handleLogSwitch)
    }

    @JvmStatic
    fun setDeviceWiFi(open: Boolean) {
        val api = bleAgent ?: return
        // Opening and closing use different agent calls but both report through bleWiFiOpen, with
        // -1 when the reply is null.
        if (open) {
            api.setDeviceWiFi(true, ::onOpenWifiSent, ::handleWifiOpen)
            return
        }
        api.closeWiFi(::onCloseWifiSent, ::handleWifiClose)
    }

    @JvmStatic
    fun syncTime() {
        bleAgent?.syncTime(
            noopRequest,
            object : Callbacks.ResponseCallback<TimeSyncRsp> {
                override fun onCallback(t: TimeSyncRsp?) {
                    // A null reply produces no listener call.
                    t?.let { listener?.bleTimeSync(it.timezone, it.stamp) }
                }
            }
        )
    }

    @JvmStatic
    @JvmOverloads
    fun startRecord(scene: Int = 1) {
        // The response callback does nothing; within this object, bleRecordStart is only called
        // from bridgeListener.deviceOpRecordStart. The same holds for stop, pause and resume
        // below.
        bleAgent?.startRecord(
            scene,
            noopRequest,
            object : Callbacks.ResponseCallback<RecordStartRsp> {
                override fun onCallback(t: RecordStartRsp?) {
                }
            }
        )
    }

    @JvmStatic
    @JvmOverloads
    fun stopRecord(scene: Int = 1) {
        bleAgent?.stopRecord(
            scene,
            noopRequest,
            object : Callbacks.ResponseCallback<RecordStopRsp> {
                override fun onCallback(t: RecordStopRsp?) {
                }
            }
        )
    }

    @JvmStatic
    @JvmOverloads
    fun pauseRecord(sessionId: Long, scene: Int = 1) {
        bleAgent?.pauseRecord(sessionId, scene, noopRequest,
            object : Callbacks.ResponseCallback<RecordPauseRsp> {
                override fun onCallback(t: RecordPauseRsp?) {
                }
            }
        )
    }

    @JvmStatic
    @JvmOverloads
    fun resumeRecord(sessionId: Long, scene: Int = 1) {
        bleAgent?.resumeRecord(
            sessionId,
            scene,
            noopRequest,
            object : Callbacks.ResponseCallback<RecordResumeRsp> {
                override fun onCallback(t: RecordResumeRsp?) {
                }
            }
        )
    }

    @JvmStatic
    fun clearAllFiles() {
        bleAgent?.clearRecordFile(::onClearRecordFileSent, ::handleClearRecordFile)
    }

    @JvmStatic
    fun getWifiSyncEnable() {
        val api = bleAgent ?: return
        // A null reply is reported as 0.
        api.fetchWifiSyncEnable(::onGetWifiSyncEnableSent, ::handleWifiSyncEnabled)
    }

    @JvmStatic
    fun setWifiSyncEnable(value: Int) {
        // Only 1 turns the switch on; any other value turns it off. For example, 2 sends OFF, but
        // if the reply is null the listener is told 2.
        val switchState = if (value == 1) SwitchState.ON else SwitchState.OFF
        val api = bleAgent ?: return
        api.setWifiSyncEnable(switchState, ::onSetWifiSyncEnableSent) { t ->
            handleWifiSyncEnableSet(value, t)
        }
    }

    /**
     * Public; reports the device value when present and the caller's requested value otherwise.
     */
    fun handleWifiSyncEnableSet(fallback: Int, value: CommonSettingsRsp?) {
        listener?.let { it.onWifiSyncEnabled(value?.value?.toInt() ?: fallback) }
    }

    @JvmStatic
    fun getWifiSyncList() {
        val api = bleAgent ?: return
        api.fetchWifiList(::onGetWifiSyncListSent, ::handleWifiList)
    }

    @JvmStatic
    fun getWifiSyncConfig(wifiIndex: Long) {
        val api = bleAgent ?: return
        // The Long index is narrowed to Int, keeping only its low 32 bits.
        api.getWifiSyncConfig(wifiIndex.toInt(), ::onGetWifiSyncConfigSent, ::handleWifiConfig)
    }

    @JvmStatic
    fun setWifiSyncConfig(operation: Int, wifiIndex: Long, ssid: String, password: String) {
        val api = bleAgent ?: return
        // The agent takes ssid and password before the index, an order different from this
        // method's parameters.
        api.setWifiSyncConfig(
            operation,
            ssid,
            password,
            wifiIndex.toInt(),
            ::onSetWifiSyncConfigSent,
            ::handleWifiConfigSet
        )
    }

    @JvmStatic
    fun deleteWifiSyncConfig(wifiIndices: List<Long>) {
        val api = bleAgent ?: return
        // The listener gets the reply status, or -1 when it is null.
        api.deleteWifiSyncConfig(wifiIndices, ::onDeleteWifiSyncConfigSent, ::handleWifiDelete)
    }

    @JvmStatic
    fun setWifiSyncTest(wifiIndex: Long) {
        val api = bleAgent ?: return
        // The listener is told only which index the test started for; the reply's contents are not
        // passed on.
        api.setWifiSyncTest(
            wifiIndex,
            ::onSetWifiSyncTestSent,
            { result ->
                handleWifiTestStarted(wifiIndex, result)
            }
        )
    }

    @JvmStatic
    fun getWifiSyncTestResult(wifiIndex: Long) {
        val api = bleAgent ?: return
        // A null reply produces no listener call.
        api.getWifiSyncTestResult(wifiIndex, ::onGetWifiSyncTestResultSent, ::handleWifiTestResult)
    }

    @JvmStatic
    fun getChargingState() {
        // Read synchronously from the agent's cached values rather than requested from the device;
        // without an agent the listener is not called.
        bleAgent?.let {
            // The charging flag and the battery level, the same order used by
            // chargingStatusChange.
            listener?.bleChargingState(it.isCharging, it.batteryLevel)
        }
    }

    @JvmStatic
    fun getSnSignature(): String? {
        // Returns null when the key is missing or its value is not a String.
        return BluetoothLeOperation.flutterData["snSignature"] as? String
    }

    @JvmStatic
    fun isConnected(): Boolean {
        return bleAgent?.isConnected() ?: false
    }

    @JvmStatic
    fun isFotaPushing(): Boolean {
        return bleAgent?.isFotaPushing() ?: false
    }

    @JvmStatic
    fun interruptFotaPush() {
        bleAgent?.interruptFotaPush()
    }

    /** 已连接设备的电量（0..100）与固件版本上报到服务端，需已取得当前 SN 的签名 */
    @JvmStatic
    fun reportDeviceMetadata() {
        // Any missing piece ends the call silently: no agent, no device, or a null or empty serial
        // number.
        val api = bleAgent ?: return
        val device = api.bleDevice ?: return
        val sn = device.serialNumber
        if (sn.isNullOrEmpty()) return
        val signature = BluetoothLeOperation.flutterData["snSignature"] as? String
        if (signature.isNullOrEmpty()) return
        // The stored signature is used only if it was recorded for the same serial number as the
        // connected device.
        if ((BluetoothLeOperation.flutterData["snSignature_forSN"] as? String) != sn) return
        // The battery value comes from api.mode and is sent only when it lies in 0..100; otherwise
        // it is omitted.
        val battery = api.mode.takeIf { it in 0..100 }
        val versionCode = device.versionCode
        // versionCode packs three bytes, for example 0x010203 (66051) becomes "V1.2.3". A value of
        // 0 or less gives no firmware version.
        val firmwareVersion = if (versionCode <= 0) {
            null
        } else {
            "V${(versionCode shr 16) and 0xFF}.${(versionCode shr 8) and 0xFF}.${versionCode and 0xFF}"
        }
        // With neither battery nor firmware version there is nothing to report, so no request is
        // built.
        if (battery == null && firmwareVersion == null) return
        val request = MetadataRequest(
            resolveDeviceType(sn),
            sn,
            DeviceMetadata(firmwareVersion, battery?.let { DeviceMetadataConfig(it) })
        )
        // Posted on a new IO coroutine scope, so this method returns at once and the post's result
        // is not observed here.
        CoroutineScope(Dispatchers.IO).launch {
            PartnerApiManager.getInstance().postDeviceMetadata(signature, request)
        }
    }

    @JvmStatic
    fun resolveDeviceType(sn: String): String {
        // Serial numbers beginning 881 and 882 map to the two known types. Any other prefix logs a
        // warning and falls back to the first type.
        if (sn.startsWith("881")) {
            return "notepro"
        }
        if (sn.startsWith("882")) {
            return "notepins"
        }
        Log.w("AlbetoDeviceAgent", "resolveDeviceType: unsupported SN prefix '${sn.take(3)}', defaulting to notepro")
        return "notepro"
    }

    @JvmStatic
    fun checkFirmwareUpdate(callback: FirmwareUpdateCallback) {
        // Without a connected device it only logs and returns, so the callback is never invoked.
        // It also does nothing when appContext is unset.
        val device = bleAgent?.bleDevice
        if (device == null) {
            Log.w("AlbetoDeviceAgent", "checkFirmwareUpdate: 设备未连接")
            return
        }
        appContext?.let { FirmwareUpdateManager.getInstance(it) }?.checkForUpdate(device, callback)
    }

    @JvmStatic
    fun downloadFirmware(updateInfo: FirmwareUpdateInfo, callback: FirmwareUpdateCallback) {
        // Needs no connected device, only the context set by initSDK.
        appContext?.let { FirmwareUpdateManager.getInstance(it) }?.downloadFirmware(updateInfo, callback)
    }

    @JvmStatic
    fun installFirmware(firmwareFile: File, updateInfo: FirmwareUpdateInfo, callback: FirmwareUpdateCallback) {
        // Like checkFirmwareUpdate, a missing device or context means the callback is never
        // invoked.
        val device = bleAgent?.bleDevice
        if (device == null) {
            Log.w("AlbetoDeviceAgent", "installFirmware: 设备未连接")
            return
        }
        appContext?.let { FirmwareUpdateManager.getInstance(it) }?.installFirmware(firmwareFile, device, updateInfo, callback)
    }

    @JvmStatic
    fun cancelFirmwareUpdate() {
        appContext?.let { FirmwareUpdateManager.getInstance(it) }?.cancel()
    }

    @JvmStatic
    @JvmOverloads
    fun exportAudio(
        sessionId: Long,
        outputDir: File,
        format: AudioExportFormat,
        channels: Int = 1,
        callback: AudioExporter.ExportCallback
    ) {
        // Delegates directly to NiceBuildSdk; channels defaults to 1.
        NiceBuildSdk.exportAudio(sessionId, outputDir, format, channels, callback)
    }

    @JvmStatic
    @JvmOverloads
    fun exportAudioViaWiFi(
        sessionId: Long,
        outputDir: File,
        format: AudioExportFormat,
        channels: Int = 1,
        callback: AudioExporter.ExportCallback
    ) {
        NiceBuildSdk.exportAudioViaWiFi(sessionId, outputDir, format, channels, callback)
    }

    @JvmStatic
    fun startWifiTransfer(sn: String, callback: IWifiTransferAgent.WifiTransferCallback): Boolean {
        // Returns NiceBuildSdk's result unchanged.
        return NiceBuildSdk.startWifiTransfer(sn, callback)
    }

    @JvmStatic
    fun endWiFiTransfer() {
        NiceBuildSdk.stopWifiTransfer()
    }

    @JvmStatic
    fun isWifiTransferActive(): Boolean {
        return NiceBuildSdk.isWifiTransferActive()
    }

    private fun handleFileList(t: GetRecSessionsRsp?) {
        // A null reply is treated as an empty list. Sizes are cached before the listener is
        // notified, so a listener reacting to the list finds the cache already filled.
        val list = t?.fileList ?: emptyList()
        NiceBuildSdk.cacheFileSizes(list)
        listener?.bleFileList(list)
    }

    private fun handleStorage(result: StorageRsp?) {
        result?.let {
            listener?.bleStorage(it.total, it.free, it.duration)
        }
    }

    private fun handleData(sessionId: Long, data: ByteArray?, offset: Long) {
        // A null chunk is dropped rather than reported as empty.
        data?.let { listener?.bleData(sessionId, offset, it) }
    }

    private fun handleDataComplete(reason: Int) {
        listener?.bleDataComplete()
    }

    private fun handleSyncFileHead(head: SyncFileHeadRsp?) {
        head?.let { listener?.bleSyncFileHead(it.sessionId, it.status) }
    }

    private fun handleSyncFileTail(tail: SyncFileTailRsp?) {
        tail?.let { listener?.bleSyncFileTail(it.sessionId, it.crc) }
    }

    private fun handleSyncFileStop(result: SyncRecFileStopRsp?) {
        listener?.bleSyncFileStop()
    }

    private fun handleDeleteFile(sessionId: Long, result: DeleteRecFileRsp?) {
        // Reports -1 when the reply is null.
        listener?.bleDeleteFile(sessionId, result?.status ?: -1)
    }

    private fun handleMicGain(fallback: Int, value: CommonSettingsRsp?) {
        listener?.bleMicGain(value?.value?.toInt() ?: fallback)
    }

    private fun handleDeviceName(name: String, value: GetBleDeviceNameRsp?) {
        listener?.bleDeviceName(name)
    }

    private fun handleWifiSyncEnabled(value: CommonSettingsRsp?) {
        // Reports 0 when the reply is null.
        listener?.onWifiSyncEnabled(value?.value?.toInt() ?: 0)
    }

    private fun handleWifiList(result: GetWifiListRsp?) {
        // A null reply is reported as an empty list.
        listener?.onWifiSyncListReceived(result?.entries ?: emptyList())
    }

    private fun handleWifiConfig(result: GetWifiInfoRsp?) {
        result?.let {
            listener?.onWifiSyncConfigReceived(it.wifiIndex, it.wifiSSID, it.wifiPassword)
        }
    }

    private fun handleWifiConfigSet(result: SetWifiRsp?) {
        // Reports -1 when the reply is null; the WiFi delete and open/close handlers below use the
        // same -1 fallback.
        listener?.onWifiSyncConfigSet(result?.result ?: -1)
    }

    private fun handleWifiDelete(result: DeleteWifiRsp?) {
        listener?.onWifiSyncDeleteResult(result?.status ?: -1)
    }

    private fun handleWifiTestStarted(wifiIndex: Long, result: TestWifiInfoRsp?) {
        listener?.onWifiSyncTestStarted(wifiIndex)
    }

    private fun handleWifiTestResult(result: TestWifiResultRsp?) {
        result?.let {
            listener?.onWifiSyncTestResult(it.startTime, it.resultCode, it.endTime)
        }
    }

    private fun handleWifiOpen(result: OpenWiFiRsp?) {
        // Open and close both call bleWiFiOpen, with empty strings for the three text arguments.
        listener?.bleWiFiOpen(result?.status ?: -1, "", "", "")
    }

    private fun handleWifiClose(result: CloseWiFiRsp?) {
        listener?.bleWiFiOpen(result?.status ?: -1, "", "", "")
    }

    private fun handleLogSwitch(value: LogSwitchRsp?) {
    }

    private fun handleClearRecordFile(result: ClearRecordFileRsp?) {
    }

    private fun onSyncFileSent(sent: Boolean) {
    }

    private fun onStorageRequestSent(sent: Boolean) {
    }

    private fun onStopSyncFileSent(sent: Boolean) {
    }

    private fun onSetDeviceNameSent(sent: Boolean) {
    }

    private fun onCloseWifiSent(sent: Boolean) {
    }

    private fun onReadMicGainSent(sent: Boolean) {
    }

    private fun onFileListRequestSent(sent: Boolean) {
    }

    private fun onGetWifiSyncEnableSent(sent: Boolean) {
    }

    private fun onRestoreFactorySent(sent: Boolean) {
    }

    private fun onSetWifiSyncEnableSent(sent: Boolean) {
    }

    private fun onGetWifiSyncTestResultSent(sent: Boolean) {
    }

    private fun onClearRecordFileSent(sent: Boolean) {
    }

    private fun onGetWifiSyncListSent(sent: Boolean) {
    }

    private fun onSetDeviceActiveSent(sent: Boolean) {
    }

    private fun onOpenWifiSent(sent: Boolean) {
    }

    private fun onSetWifiSyncTestSent(sent: Boolean) {
    }

    private fun onDeleteFileSent(sent: Boolean) {
    }

    private fun onGetWifiSyncConfigSent(sent: Boolean) {
    }

    private fun onSetMicGainSent(sent: Boolean) {
    }

    private fun onDeleteWifiSyncConfigSent(sent: Boolean) {
    }

    private fun onSetWifiSyncConfigSent(sent: Boolean) {
    }
    
    /** 获取已连接设备的版本号，未连接返回 null */
    @JvmStatic
    fun getConnectedDeviceVersion(): String? {
        // Null when there is no agent or no device.
        return bleAgent?.bleDevice?.versionName
    }

    /**
     * Application context stored by initSDK. While it is null, firmware calls and deviceNewFeature
     * forwarding do nothing.
     */
    private var appContext: Context? = null

    /**
     * 获取 WiFi 传输代理
     * @return WiFi Transfer Agent 实例
     */
    @JvmStatic
    fun getWifiAgent(): sdk.ble.wifi.IWifiTransferAgent? {
        // Returns NiceBuildSdk's agent as it is, which may be null.
        return NiceBuildSdk.getWifiAgent()
    }

    /** 设置 BLE 日志级别 */
    @JvmStatic
    fun setBleLogLevel(level: Int) {
        // Changes BleLogger's level directly; this object keeps no copy of it.
        BleLogger.setLogLevel(level)
    }
}
