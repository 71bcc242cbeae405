/*
 * Drives one BLE recorder link from bind to ready, then serves device commands over it.
 * bindDeviceSimple stores the device and tokens and connects. The CONNECTED callback then starts a
 * chain of requests in which each reply triggers the next step: an optional key exchange, the
 * device key, time sync, the serial check and an optional device token. Any failure in the chain
 * goes through fail, which reports it once and drops the link. binding is true from bind until
 * ready or fail, and initialized is true from ready until disconnect. Every command goes through
 * request, which pairs the encoded frame with the reply ids that BluetoothLeOperation routes back;
 * frames that no request claims arrive in onNotify.
 */
package com.albeto.sdk.proto;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.albeto.sdk.internalimpl.WifiOpenParams;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * One BLE recorder connection: owns a BluetoothLeOperation, runs the handshake, sends each command
 * as a request frame and parses its reply for the caller, and turns the link's callbacks and the
 * device's unsolicited frames into BleEventListener events.
 */
public class BleDeviceConnection implements BleDeviceApi, BluetoothLeOperation.ConnectionListener {
    public static final String TAG = "BleDeviceConnection";
    /**
     * Largest pre-handshake chunk payload: an MTU-sized frame less the 4-byte chunk header.
     */
    public static final int CHUNK_PAYLOAD = 180;

    /**
     * Turns a raw reply frame into a response. Any exception it throws is caught by parse, which
     * logs it and hands the callback null instead.
     */
    public interface Parser<R extends BaseRsp> {
        R parse(byte[] data) throws Exception;
    }

    public final Context context;
    public final String appKey;
    public final BluetoothLeOperation operation;
    /**
     * Null until setBleEventListener is called. Every event path checks it, so events that arrive
     * before then are dropped.
     */
    public BleEventListener listener;

    /**
     * Set only by a bind that passes its checks. startHandshake and sendDeviceKey dereference it
     * without a null check, so they rely on a bind having happened first.
     */
    public BleDevice bleDevice;
    /**
     * Empty until bind, which rejects an empty token. startHandshake sends it as US-ASCII bytes
     * behind a one-byte length, and DeviceKeyReq carries it too.
     */
    public String handshakeToken = "";
    /**
     * Empty means the SetAuthKeyReq step is skipped and ready follows the serial check directly;
     * bind maps a null token to empty.
     */
    public String deviceToken = "";
    /**
     * Goes into every pre-handshake chunk and, as 1 or 0, into the second DeviceKeyReq argument.
     */
    public boolean forceClear = false;
    /**
     * True while the handshake chain runs. fail checks it so that a failure is reported only once,
     * and a DISCONNECTED callback while it is set becomes BLE_CONNECT_FAILED.
     */
    public boolean binding = false;
    /**
     * Set by ready and cleared by bind, DISCONNECTED and disconnectAll. isConnected, isInitialized
     * and isPaired all read it.
     */
    public boolean initialized = false;
    /**
     * The accepted DeviceKeyReq reply, null until then and cleared by each bind.
     * getProtocolVersion prefers its port version over the advertised one.
     */
    public DeviceInfoRsp deviceInfo;
    /**
     * -1 until the first battery reply or battery notification.
     */
    public int batteryLevel = -1;
    public boolean charging = false;
    /**
     * The recording being streamed by syncFile, -1 when there is none. onSyncFrame and
     * stopSyncFile reset it; stopSyncFile sends it clamped to 0.
     */
    public long syncSessionId = -1;

    /**
     * Registers this object as both the device session and the connection listener of its own
     * BluetoothLeOperation, so link callbacks and unsolicited frames come back here.
     */
    public BleDeviceConnection(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        operation = new BluetoothLeOperation(context);
        operation.setDeviceSession(this);
        operation.setConnectionListener(this);
    }

    /**
     * Never null: empty before a bind or when the device has no serial number, so listeners and
     * logs can use it directly.
     */
    public String sn() {
        return bleDevice == null || bleDevice.getSerialNumber() == null ? "" : bleDevice.getSerialNumber();
    }

    // ------------------------------------------------------------------ requests

    /**
     * Queues command; sent gets the write result, reply the parsed answer to one of ids, or null
     * when the answer cannot be parsed.
     */
    public <R extends BaseRsp> boolean request(BleCommand command, int[] ids, Callbacks.BoolCallback sent,
                                               Callbacks.ResponseCallback<R> reply, Parser<R> parser) {
        // The write callback turns status 0 into true. The reply callback runs parse first, so a
        // parser exception reaches reply as null instead of escaping into the link's callback.
        boolean queued = operation.sendData(ids, command.enPkg(), (bytes, status) -> {
            if (sent != null) {
                sent.onCallback(status == 0);
            }
        }, reply == null ? null : bytes -> reply.onCallback(parse(parser, bytes)));
        // A frame that cannot be queued gets no write callback from the link, so sent is told
        // false here. The caller also gets false as the return value.
        if (!queued && sent != null) {
            sent.onCallback(false);
        }
        return queued;
    }

    /**
     * Catches every exception from the parser, logs the frame in hex and returns null. Callers
     * therefore test the reply for null instead of catching.
     */
    public <R extends BaseRsp> R parse(Parser<R> parser, byte[] data) {
        try {
            return parser.parse(data);
        } catch (Exception e) {
            BleLogger.warn(TAG, "unparsable reply " + ByteUtils.bytesToHex(data) + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads or writes one device setting through BleSettingRequest. The read callers here pass 0
     * as value, and the last constructor argument is always 0.
     */
    public void setting(ProtocolConstants.DeviceSettings.SettingAccess access, ProtocolConstants.DeviceSettings.SettingItem item,
                        long value, Callbacks.BoolCallback sent, Callbacks.ResponseCallback<CommonSettingsRsp> reply) {
        // Settings are answered with the generic reply 8 that names the setting; BluetoothLeOperation
        // matches it to the request waiting for 8 and the setting's code + 1000.
        request(new BleSettingRequest(access, item, value, 0), new int[]{8, item.getCode() + 1000}, sent, reply,
                CommonSettingsRsp::new);
    }

    // ------------------------------------------------------------------ connection and handshake

    @Override
    public void bindDevice(BleDevice bleDevice, String handshakeToken, String deviceToken, String filePath, long bleDeviceId,
                           long sessionId, boolean forceClear) {
        // filePath, bleDeviceId and sessionId are dropped; the bind goes through bindDeviceSimple
        // with the remaining arguments.
        bindDeviceSimple(bleDevice, handshakeToken, deviceToken, filePath, forceClear);
    }

    @Override
    public void bindDeviceSimple(BleDevice bleDevice, String handshakeToken, String deviceToken, String filePath, boolean forceClear) {
        // A missing device, MAC address or handshake token is rejected before any state changes.
        // The rejection is reported as UUID_IS_EMPTY with the serial number, or an empty string
        // when there is no device, and the previous device and flags stay as they were.
        if (bleDevice == null || bleDevice.getMacAddress() == null || bleDevice.getMacAddress().isEmpty()
                || handshakeToken == null || handshakeToken.isEmpty()) {
            if (listener != null) {
                listener.bleConnectFail(bleDevice == null ? "" : bleDevice.getSerialNumber(),
                        ProtocolConstants.HandshakeError.UUID_IS_EMPTY);
            }
            return;
        }
        // State is reset before connecting, so a rebind on the same object starts the chain from
        // scratch: binding on, initialized off, deviceInfo cleared.
        this.bleDevice = bleDevice;
        this.handshakeToken = handshakeToken;
        this.deviceToken = deviceToken == null ? "" : deviceToken;
        this.forceClear = forceClear;
        binding = true;
        initialized = false;
        deviceInfo = null;
        // Runs before connect, so the link's security state is reset before any handshake frame
        // can be sent.
        operation.resetSecurityState();
        stage("connect", bleDevice.getMacAddress());
        // The connection completes asynchronously. onConnectionStateChanged(CONNECTED) calls
        // startHandshake only if binding is still true at that point.
        operation.connect(bleDevice.getMacAddress());
    }

    /**
     * Progress report to the listener, tagged with the current serial number. The stage and detail
     * strings are free text chosen by each step.
     */
    public void stage(String stage, String detail) {
        if (listener != null) {
            listener.bleConnectStage(sn(), stage, detail);
        }
    }

    /**
     * Does nothing unless a bind is running. The first failure clears binding, reports the error
     * and disconnects; a later DISCONNECTED callback then finds binding false and reports no
     * second failure.
     */
    public void fail(ProtocolConstants.HandshakeError error) {
        if (!binding) {
            return;
        }
        // Cleared before disconnect, so the resulting DISCONNECTED callback cannot turn this
        // failure into a second BLE_CONNECT_FAILED report.
        binding = false;
        BleLogger.warn(TAG, "handshake failed: " + error);
        if (listener != null) {
            listener.bleConnectFail(sn(), error);
        }
        operation.disconnect("handshake " + error);
    }

    /**
     * Runs on CONNECTED during a bind. Notifications are enabled first, before any request goes
     * out. Devices with a port version below 20 skip the key exchange and go straight to
     * sendDeviceKey.
     */
    public void startHandshake() {
        stage("gatt", "services_discovered");
        operation.enableNotification(null);
        if (bleDevice.getPortVersion() < 20) {
            sendDeviceKey();
            return;
        }
        // Secure handshake: the user's token and public key go out in chunks (0xFE20 also clears
        // the device's earlier binding); the device acknowledges with 0xFE11, then returns the
        // session key wrapped with that public key in 0xFE12 frames, which BluetoothLeOperation
        // unwraps before it hands this request the confirmation.
        Object publicKey = BluetoothLeOperation.flutterData.get("userRSAPublicKey");
        // Both halves of the key pair must be present in flutterData, and the public key must be a
        // String. Otherwise the bind fails with HANDSHAKE_FAIL before anything is sent.
        if (!(publicKey instanceof String) || BluetoothLeOperation.flutterData.get("userRSAPrivateKey") == null) {
            fail(ProtocolConstants.HandshakeError.HANDSHAKE_FAIL);
            return;
        }
        byte[] token = handshakeToken.getBytes(StandardCharsets.US_ASCII);
        byte[] key = ((String) publicKey).getBytes(StandardCharsets.US_ASCII);
        // The payload is a one-byte token length, the token bytes, then the public key bytes. It
        // is built whole and then split into chunks.
        byte[] config = ByteUtils.concatBytes(TntBleCommUtils.getInstance().toBytes1(token.length), token, key);
        // Ceiling division. A 400-byte config gives (400 + 179) / 180 = 3 chunks, of 180, 180 and
        // 40 bytes.
        int count = (config.length + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD;
        stage("pre_handshake", forceClear ? "clear" : "keep");
        for (int i = 0; i < count; i++) {
            // Each chunk is clipped to config.length. ChunkPkg carries the chunk's index, the
            // total count and forceClear with it.
            byte[] chunk = Arrays.copyOfRange(config, i * CHUNK_PAYLOAD, Math.min(config.length, (i + 1) * CHUNK_PAYLOAD));
            boolean last = i == count - 1;
            // Only the last chunk registers for replies, waiting for the pre-handshake ack or a
            // session-key chunk. Earlier chunks wait for nothing, but a failed write of any chunk
            // still fails the bind with HANDSHAKE_CMD_SEND_FAIL.
            operation.sendData(last ? new int[]{BleConstants.ResponseType.PRE_HANDSHAKE_ACK, BleConstants.ResponseType.SESSION_KEY_CHUNK} : new int[0],
                    new ChunkPkg(i, count, chunk, forceClear).enPkg(),
                    (bytes, status) -> {
                        if (status != 0) {
                            fail(ProtocolConstants.HandshakeError.HANDSHAKE_CMD_SEND_FAIL);
                        }
                    },
                    last ? this::onPreHandshakeReply : null);
        }
    }

    /**
     * Handles replies routed to the last chunk. An ack only records the stage and keeps waiting.
     * Anything else, including a frame shorter than 2 bytes, counts as the session-key
     * confirmation: the SESSION_KEY_CHUNK waiter is removed and the device-key step follows.
     */
    public void onPreHandshakeReply(byte[] data) {
        if (data.length >= 2 && TntBleCommUtils.getInstance().readInt16(data, 0) == BleConstants.ResponseType.PRE_HANDSHAKE_ACK) {
            stage("pre_handshake", "ack");
            return;
        }
        operation.removeResponse(BleConstants.ResponseType.SESSION_KEY_CHUNK);
        stage("pre_handshake", "keys");
        sendDeviceKey();
    }

    /**
     * Sends DeviceKeyReq with the token, the forceClear flag and the advertised port version, and
     * expects reply id 1. An unparsable reply fails with HANDSHAKE_FAIL, and a nonzero status
     * fails with the error HandshakeError.fromCode maps it to. On status 0 the reply becomes
     * deviceInfo and its audio settings are copied onto bleDevice before time sync.
     */
    public void sendDeviceKey() {
        int version = bleDevice.getPortVersion();
        request(new DeviceKeyReq(1, forceClear ? 1 : 0, handshakeToken, version), new int[]{1}, sentOrFail(),
                rsp -> {
                    if (rsp == null) {
                        fail(ProtocolConstants.HandshakeError.HANDSHAKE_FAIL);
                        return;
                    }
                    stage("handshake", "status_" + rsp.getStatus());
                    if (rsp.getStatus() != 0) {
                        fail(ProtocolConstants.HandshakeError.fromCode(rsp.getStatus()));
                        return;
                    }
                    deviceInfo = rsp;
                    bleDevice.setAudioChannel(rsp.getAudioChannel());
                    bleDevice.setOggAudio(rsp.isOggAudio());
                    bleDevice.setNoNsAgc(rsp.isNoNsAgc());
                    syncTimeStep();
                }, DeviceInfoRsp::new);
    }

    /**
     * Write callback for the handshake steps. A failed write fails the bind with
     * HANDSHAKE_CMD_SEND_FAIL; a successful one does nothing, because the reply callback moves the
     * chain on.
     */
    public Callbacks.BoolCallback sentOrFail() {
        return ok -> {
            if (!ok) {
                fail(ProtocolConstants.HandshakeError.HANDSHAKE_CMD_SEND_FAIL);
            }
        };
    }

    /**
     * Any parsed reply counts as success and leads to ssnStep. Only an unparsable reply fails,
     * with SYNC_TIME_FAIL.
     */
    public void syncTimeStep() {
        request(new TimeSyncReq(), new int[]{4}, sentOrFail(), rsp -> {
            if (rsp == null) {
                fail(ProtocolConstants.HandshakeError.SYNC_TIME_FAIL);
                return;
            }
            stage("time_sync", String.valueOf(rsp.getStamp()));
            ssnStep();
        }, TimeSyncRsp::new);
    }

    /**
     * verifyAppKey gets the context, sn() and the reply's serial, plus the reply's version name,
     * or the advertised one when the reply has none. An unparsable reply fails the same way as a
     * rejected key.
     */
    public void ssnStep() {
        request(new GetSsnReq(), new int[]{2}, sentOrFail(), rsp -> {
            // The licence check: the SDK's key must be accepted for this device.
            if (rsp == null || !HttpUtils.getInstance().verifyAppKey(context, sn(), rsp.getSsn(),
                    rsp.getVersionName() == null ? bleDevice.getVersionName() : rsp.getVersionName())) {
                fail(ProtocolConstants.HandshakeError.APP_KEY_NOT_MATCH);
                return;
            }
            stage("ssn", "verified");
            // Without a device token the chain ends here. With one, SetAuthKeyReq must be answered
            // on id 130 with a reply that parses as DeviceIdRsp with argument 3, or the bind fails
            // with TOKEN_NOT_MARCH.
            if (deviceToken.isEmpty()) {
                ready();
                return;
            }
            request(new SetAuthKeyReq(deviceToken), new int[]{130}, sentOrFail(), id -> {
                if (id == null) {
                    fail(ProtocolConstants.HandshakeError.TOKEN_NOT_MARCH);
                    return;
                }
                stage("device_token", "accepted");
                ready();
            }, bytes -> new DeviceIdRsp(bytes, 3));
        }, GetSsnRsp::new);
    }

    /**
     * The last handshake step. The flags change first, so isConnected and isBusy already report
     * the finished state to the listeners called below.
     */
    public void ready() {
        binding = false;
        initialized = true;
        // Battery: the charging state and level now, and level notifications from here on.
        request(new BattStatusReq(), new int[]{9}, null, rsp -> {
            if (rsp != null) {
                charging = rsp.isCharging();
                batteryLevel = rsp.getLevel();
            }
        }, BattStatusRsp::new);
        operation.enqueueNotify(true, null);
        // The detail joins the version type and version from deviceInfo; it is null only if
        // deviceInfo is missing.
        stage("ready", deviceInfo == null ? null : deviceInfo.getVersionType() + deviceInfo.getVersion());
        if (listener != null) {
            listener.btStatusChange(sn(), BleState.CONNECTED);
        }
    }

    /**
     * CONNECTED starts the handshake only during a bind and is not forwarded; the listener hears
     * CONNECTED from ready instead. DISCONNECTED clears initialized and, if a bind was running,
     * reports BLE_CONNECT_FAILED through fail before the state itself is passed on. Other states
     * are forwarded unchanged.
     */
    @Override
    public void onConnectionStateChanged(BleState state) {
        BleLogger.info(TAG, "state " + state + " sn=" + BleLogger.tagWithHash("sn", sn()));
        if (state == BleState.CONNECTED) {
            if (binding) {
                startHandshake();
            }
            return;
        }
        if (state == BleState.DISCONNECTED) {
            boolean wasBinding = binding;
            initialized = false;
            if (wasBinding) {
                fail(ProtocolConstants.HandshakeError.BLE_CONNECT_FAILED);
            }
        }
        if (listener != null) {
            listener.btStatusChange(sn(), state);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The platform's scan error code is mapped through BleScanError.fromCode before it is
        // reported.
        if (listener != null) {
            listener.scanFail(ProtocolConstants.BleScanError.fromCode(errorCode));
        }
    }

    @Override
    public void onRssiRead(int rssi, int status) {
        // status is not checked; every RSSI read is forwarded with the current serial number.
        if (listener != null) {
            listener.rssiChange(sn(), rssi);
        }
    }

    @Override
    public void onScanResult(ScanResult result) {
        // Results that BlePackageUtils cannot turn into a BleDevice come back null and are
        // dropped.
        BleDevice device = BlePackageUtils.parseBleDevice(result);
        if (listener != null && device != null) {
            listener.scanBleDeviceReceiver(device);
        }
    }

    @Override
    public void onBatteryLevel(int level) {
        // Stored even when there is no listener, so getBatteryLevel stays current.
        batteryLevel = level;
        if (listener != null) {
            listener.batteryLevelUpdate(sn(), level);
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
        if (listener != null) {
            // Status 0 is reported as success.
            listener.mtuChange(sn(), mtu, status == 0);
        }
    }

    @Override
    public void onSendFailedTooMuch() {
        if (listener != null) {
            listener.sendMoreFailDisconnect(sn());
        }
    }

    /**
     * Frames no request waits for: the device's own events.
     */
    @Override
    public void onNotify(byte[] data) {
        // Frames shorter than 3 bytes are dropped. The event id is the 16-bit value at offset 1,
        // after the one-byte frame type.
        if (listener == null || data == null || data.length < 3) {
            return;
        }
        String sn = sn();
        int cmd = TntBleCommUtils.getInstance().readInt16(data, 1);
        try {
            // Each known id is parsed from the whole frame by its response class, the same classes
            // the matching requests use.
            switch (cmd) {
                case 3:
                    listener.deviceStatusRsp(sn, new GetStateRsp(data));
                    break;
                case 6:
                    listener.deviceOpStorageRsp(sn, new StorageRsp(data));
                    break;
                case 9:
                    // Updates the battery fields just as the reply in ready does, but reports only
                    // the charging flag to the listener.
                    BattStatusRsp battery = new BattStatusRsp(data);
                    charging = battery.isCharging();
                    batteryLevel = battery.getLevel();
                    listener.chargingStatusChange(sn, charging);
                    break;
                case 10:
                    listener.deviceSwitchWifiMode(sn, new StatusRsp(data));
                    break;
                case 20:
                    listener.deviceOpRecordStart(sn, new RecordStartRsp(data));
                    break;
                case 21:
                    listener.deviceOpRecordPause(sn, new RecordPauseRsp(data));
                    break;
                case 22:
                    listener.deviceOpRecordResume(sn, new RecordResumeRsp(data));
                    break;
                case 23:
                    listener.deviceOpRecordStop(sn, new RecordStopRsp(data));
                    break;
                case 36:
                    listener.stickAngles(sn, new AnglesRsp(data));
                    break;
                case 50:
                    listener.deviceFotaResult(sn, new AppFotaPushRsp(data));
                    break;
                case 54:
                    listener.deviceFotaThirdVersion(sn, new GetThirdVersionRsp(data));
                    break;
                case 126:
                    listener.deviceWifiSyncStartRsp(sn, new GetWifiSyncStartRsp(data).getSyncStatus());
                    break;
                case 141:
                    listener.deviceStatusDetailed(sn, new GetDeviceStatusRsp(data).getRawStatus());
                    break;
                case 144:
                    listener.deviceLogSyncEnd(sn, new SyncDeviceLogFileEndRsp(data));
                    break;
                case 145:
                    listener.deviceLogSyncStop(sn, new StopSyncDeviceLogFileRsp(data));
                    break;
                default:
                    // Unknown ids reach the listener as the raw frame, without a serial number.
                    listener.deviceNewFeature(data);
            }
        } catch (Exception e) {
            // A frame that fails to parse is logged with its id and dropped; the listener gets
            // nothing for it.
            BleLogger.warn(TAG, e, "unparsable event " + cmd);
        }
    }

    @Override
    public void setBleEventListener(BleEventListener bleEventListener) {
        listener = bleEventListener;
    }

    @Override
    public boolean setScanning(boolean start) {
        // Returns the link's own result for starting or stopping the scan.
        return start ? operation.startScan() : operation.stopScan();
    }

    @Override
    public void release() {
        // Only drops the link and leaves the flags to the DISCONNECTED callback. disconnectAll, by
        // contrast, clears them directly.
        operation.disconnect("release");
    }

    @Override
    public void disconnectAll() {
        // The flags are cleared before release, so a DISCONNECTED callback that follows finds
        // binding false and reports no handshake failure.
        binding = false;
        initialized = false;
        operation.release();
    }

    // ------------------------------------------------------------------ state

    @Override
    public String getSerialNumber() {
        return sn();
    }

    @Override
    public BleDevice getBleDevice() {
        return bleDevice;
    }

    @Override
    public BluetoothLeOperation getOperation() {
        return operation;
    }

    @Override
    public boolean isConnected() {
        // Needs both a finished handshake and a live link. initialized on its own stays set after
        // a drop until the DISCONNECTED callback arrives.
        return initialized && operation.isConnected();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isBusy() {
        return binding;
    }

    @Override
    public boolean isPaired() {
        return initialized;
    }

    @Override
    public boolean isOtaMode() {
        return isFotaPushing();
    }

    @Override
    public int getProtocolVersion() {
        // Prefers the port version from the device's handshake reply, then the advertised one,
        // then 0 when there is no device.
        return deviceInfo != null ? deviceInfo.getPortVersion() : bleDevice == null ? 0 : bleDevice.getPortVersion();
    }

    @Override
    public int getAudioChannel() {
        // Never below 1: no device, or an audio channel value below 1, gives 1.
        return bleDevice == null ? 1 : Math.max(1, bleDevice.getAudioChannel());
    }

    /**
     * Battery level in percent, -1 until the device has reported it.
     */
    @Override
    public int getMode() {
        return batteryLevel;
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * The charging flag the device last reported.
     */
    @Override
    public boolean isCharging() {
        return charging;
    }

    @Override
    public SessionCrypto getSessionCrypto() {
        return SessionCrypto.INSTANCE;
    }

    @Override
    public boolean isFotaPushing() {
        // FOTA state lives in the shared OtaPushHelper instance, not in this object, so this
        // answer and interruptFotaPush are the same for every connection.
        return OtaPushHelper.getInstance().isRunning();
    }

    @Override
    public void interruptFotaPush() {
        OtaPushHelper.getInstance().cancel();
    }

    // ------------------------------------------------------------------ device commands

    @Override
    public void fetchStatus(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetStateRsp> responseCallback) {
        // Reply id 3 routes the answer back here. While no request waits for it, the same id
        // arrives in onNotify as a device status event.
        request(new GetStatusReq(), new int[]{3}, boolCallback, responseCallback, GetStateRsp::new);
    }

    @Override
    public void fetchStorage(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<StorageRsp> responseCallback) {
        request(new StorageReq(), new int[]{6}, boolCallback, responseCallback, StorageRsp::new);
    }

    @Override
    public void syncTime(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TimeSyncRsp> responseCallback) {
        request(new TimeSyncReq(), new int[]{4}, boolCallback, responseCallback, TimeSyncRsp::new);
    }

    /**
     * Factory reset: the device answers by restoring its default password.
     */
    @Override
    public void restoreFactory(Callbacks.BoolCallback boolCallback) {
        // No reply callback is passed, so the ResetPasswordRsp parser never runs; only the write
        // result is reported.
        request(new ResetPasswordReq(), new int[]{7}, boolCallback, null, ResetPasswordRsp::new);
    }

    @Override
    public void depair(boolean clear, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<UnpairRsp> responseCallback) {
        // clear goes into UnpairReq, and the reply is expected on id 5.
        request(new UnpairReq(clear), new int[]{5}, boolCallback, responseCallback, UnpairRsp::new);
    }

    @Override
    public void setMicGain(int value, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback) {
        // value is widened to long for BleSettingRequest; writes use SettingAccess.SETTING and
        // reads use READ on the same item.
        setting(ProtocolConstants.DeviceSettings.SettingAccess.SETTING, ProtocolConstants.DeviceSettings.SettingItem.MIC_GAIN,
                value, boolCallback, responseCallback);
    }

    /**
     * Reads the microphone gain.
     */
    @Override
    public void readMicGain(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback) {
        setting(ProtocolConstants.DeviceSettings.SettingAccess.READ, ProtocolConstants.DeviceSettings.SettingItem.MIC_GAIN,
                0, boolCallback, responseCallback);
    }

    @Override
    public void fetchWifiSyncEnable(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback) {
        setting(ProtocolConstants.DeviceSettings.SettingAccess.READ, ProtocolConstants.DeviceSettings.SettingItem.AUTO_SYNC,
                0, boolCallback, responseCallback);
    }

    @Override
    public void setWifiSyncEnable(ProtocolConstants.SwitchState state, Callbacks.BoolCallback boolCallback,
                                Callbacks.ResponseCallback<CommonSettingsRsp> responseCallback) {
        setting(ProtocolConstants.DeviceSettings.SettingAccess.SETTING, ProtocolConstants.DeviceSettings.SettingItem.AUTO_SYNC,
                state.getCode(), boolCallback, responseCallback);
    }

    /**
     * Renames the device; it answers with the name it now has.
     */
    @Override
    public void setDeviceName(String name, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetBleDeviceNameRsp> responseCallback) {
        // Reply id 0x6C (108) is parsed as the device name, not as a plain status.
        request(new SetBleNameReq(name), new int[]{0x6C}, boolCallback, responseCallback, GetBleDeviceNameRsp::new);
    }

    @Override
    public void setActive(boolean active, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<LogSwitchRsp> responseCallback) {
        // Sends LogSwitchReq with the flag and waits for reply 109.
        request(new LogSwitchReq(active), new int[]{109}, boolCallback, responseCallback, LogSwitchRsp::new);
    }

    @Override
    public void startRecord(int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStartRsp> responseCallback) {
        // The second RecordStartReq argument is always 0. Reply id 20 is also the id onNotify
        // reports as a recording start.
        request(new RecordStartReq(scene, 0), new int[]{20}, boolCallback, responseCallback, RecordStartRsp::new);
    }

    /**
     * Stops recording in the given scene.
     */
    @Override
    public void stopRecord(int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordStopRsp> responseCallback) {
        // Like startRecord, passes 0 as the second argument; reply id 23 also arrives unsolicited
        // as a stop event.
        request(new RecordStopReq(scene, 0), new int[]{23}, boolCallback, responseCallback, RecordStopRsp::new);
    }

    /**
     * Pauses recording sessionId in the given scene.
     */
    @Override
    public void pauseRecord(long sessionId, int scene, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<RecordPauseRsp> responseCallback) {
        request(new RecordPauseReq(sessionId, scene), new int[]{21}, boolCallback, responseCallback, RecordPauseRsp::new);
    }

    /**
     * Resumes recording sessionId in the given scene.
     */
    @Override
    public void resumeRecord(long sessionId, int scene, Callbacks.BoolCallback boolCallback,
                              Callbacks.ResponseCallback<RecordResumeRsp> responseCallback) {
        request(new RecordResumeReq(sessionId, scene), new int[]{22}, boolCallback, responseCallback, RecordResumeRsp::new);
    }

    @Override
    public void clearRecordFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<ClearRecordFileRsp> responseCallback) {
        request(new ClearRecordFileReq(), new int[]{0x68}, boolCallback, responseCallback, ClearRecordFileRsp::new);
    }

    /**
     * Recordings from session startSessionId on; the list arrives in several frames, collected by
     * SyncSession until the device's total is reached.
     */
    @Override
    public void getFileList(long startSessionId, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetRecSessionsRsp> responseCallback) {
        // SyncSession is a shared singleton. start prepares it for this listing from
        // startSessionId and the protocol version, and the request carries its start time.
        SyncSession session = SyncSession.getInstance();
        session.start(startSessionId, getProtocolVersion());
        request(new GetRecSessionsReq(session.getStartTime(), startSessionId, false), new int[]{26}, boolCallback,
                responseCallback == null ? null : rsp -> {
                    // Runs after every frame. Frames that leave the session incomplete are
                    // absorbed without a callback. The complete list is passed on once and the
                    // id-26 waiter is removed; a frame that fails to parse reports null.
                    if (rsp == null) {
                        responseCallback.onCallback(null);
                    } else if (session.isFileComplete()) {
                        operation.removeResponse(26);
                        responseCallback.onCallback(session.getFileData());
                    }
                }, bytes -> {
                    // The parser feeds each frame into the session and returns the list collected
                    // so far. It never returns null itself, so null reaches the callback only when
                    // onFilePacket throws.
                    session.onFilePacket(bytes);
                    return session.getFileData();
                });
    }

    /**
     * Streams recording sessionId from offset start to end: the head (28), the data frames
     * (type 2: offset, bytes) into streamBuffer, then the tail (29) with the CRC.
     */
    @Override
    public void syncFile(long sessionId, long start, long end, Callbacks.BoolCallback boolCallback,
                                 Callbacks.ResponseCallback<SyncFileHeadRsp> responseCallbackHead,
                                 Callbacks.ResponseCallback<SyncFileTailRsp> responseCallbackTail, StreamBuffer streamBuffer) {
        // Recorded so that stopSyncFile can name this session.
        syncSessionId = sessionId;
        // Registers for both the head (28) and the tail (29). Data frames reach the same reply
        // callback, and onSyncFrame tells the three kinds apart.
        operation.sendData(new int[]{28, 29}, new SyncRecFileReq(sessionId, start, end).enPkg(), (bytes, status) -> {
            if (boolCallback != null) {
                boolCallback.onCallback(status == 0);
            }
        }, bytes -> onSyncFrame(bytes, responseCallbackHead, responseCallbackTail, streamBuffer));
    }

    /**
     * Dispatches on the frame type byte first, then on the 16-bit id at offset 1.
     */
    @SuppressWarnings("unchecked")
    public void onSyncFrame(byte[] bytes, Callbacks.ResponseCallback<SyncFileHeadRsp> head,
                            Callbacks.ResponseCallback<SyncFileTailRsp> tail, StreamBuffer streamBuffer) {
        TntBleCommUtils utils = TntBleCommUtils.getInstance();
        // A data frame holds a four-byte offset at bytes 1 to 4, then the audio. A 105-byte frame
        // delivers 100 bytes at that offset; a frame of 5 bytes or fewer carries nothing and is
        // skipped.
        if (utils.readInt8(bytes, 0) == 2) {
            if (streamBuffer != null && bytes.length > 5) {
                streamBuffer.receiveVoiceData(Arrays.copyOfRange(bytes, 5, bytes.length), utils.readInt32(bytes, 1));
            }
            return;
        }
        // The caller sees the head either way. A failed or unparsable head also drops the tail
        // waiter, clears the session id and finishes the buffer with 28.
        if (utils.readInt16(bytes, 1) == 28) {
            SyncFileHeadRsp rsp = parse(SyncFileHeadRsp::new, bytes);
            if (head != null) {
                head.onCallback(rsp);
            }
            if (rsp == null || rsp.getStatus() != 0) {
                operation.removeResponse(29);
                syncSessionId = -1;
                if (streamBuffer != null) {
                    streamBuffer.finish(28);
                }
            }
            return;
        }
        // Anything else is taken as the tail. The buffer is flushed before the caller's tail
        // callback runs and finished with 29 only after it; an unparsable tail still reaches the
        // callback as null.
        SyncFileTailRsp rsp = parse(SyncFileTailRsp::new, bytes);
        syncSessionId = -1;
        if (streamBuffer != null) {
            streamBuffer.flush();
        }
        if (tail != null) {
            tail.onCallback(rsp);
        }
        if (streamBuffer != null) {
            streamBuffer.finish(29);
        }
    }

    /**
     * Stops the file sync in progress.
     */
    @Override
    public void stopSyncFile(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<SyncRecFileStopRsp> responseCallback) {
        // Reads syncSessionId once. With no sync in flight (-1) the request names session 0.
        // Whatever the reply, the tail waiter is dropped and the session cleared before the caller
        // hears the result.
        long session = syncSessionId;
        request(new SyncRecFileStopReq(Math.max(session, 0)), new int[]{30}, boolCallback, rsp -> {
            operation.removeResponse(29);
            syncSessionId = -1;
            if (responseCallback != null) {
                responseCallback.onCallback(rsp);
            }
        }, SyncRecFileStopRsp::new);
    }

    /**
     * Deletes recording sessionId.
     */
    @Override
    public void deleteFile(long sessionId, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteRecFileRsp> responseCallback) {
        // The parser is given the full frame length along with the frame.
        request(new DeleteRecFileReq(sessionId), new int[]{31}, boolCallback, responseCallback,
                bytes -> new DeleteRecFileRsp(bytes, bytes.length));
    }

    /**
     * Opens the device's Wi-Fi (from the settings screen): see openWifi.
     */
    @Override
    public void setDeviceWiFi(boolean enable, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback) {
        // The password comes from WifiOpenParams.defaultParam, not from the caller. Reply id 0x0A
        // is also the id onNotify reports as a Wi-Fi mode switch.
        request(new OpenWiFiReq(enable ? 1 : 0, WifiOpenParams.defaultParam.wifiPass), new int[]{0x0A}, boolCallback,
                responseCallback, OpenWiFiRsp::new);
    }

    @Override
    public void openWifi(boolean enable, WifiOpenParams params, Callbacks.ResponseCallback<OpenWiFiRsp> responseCallback) {
        // No write callback is passed, so only the reply is reported. params must be non-null,
        // because wifiPass is read before anything is sent.
        request(new OpenWiFiReq(enable ? 1 : 0, params.wifiPass), new int[]{0x0A}, null, responseCallback, OpenWiFiRsp::new);
    }

    @Override
    public void closeWiFi(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<CloseWiFiRsp> responseCallback) {
        request(new CloseWiFiReq(), new int[]{13}, boolCallback, responseCallback, CloseWiFiRsp::new);
    }

    @Override
    public void fetchWifiList(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiListRsp> responseCallback) {
        request(new GetWifiListReq(), new int[]{122}, boolCallback, responseCallback, GetWifiListRsp::new);
    }

    @Override
    public void getWifiSyncConfig(int wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetWifiInfoRsp> responseCallback) {
        request(new GetWifiInfoReq(wifiIndex), new int[]{120}, boolCallback, responseCallback, GetWifiInfoRsp::new);
    }

    /**
     * Sets Wi-Fi sync entry wifiIndex to ssid and password; operation says what to do with it.
     */
    @Override
    public void setWifiSyncConfig(int operation, String ssid, String password, int wifiIndex, Callbacks.BoolCallback boolCallback,
                           Callbacks.ResponseCallback<SetWifiRsp> responseCallback) {
        // The operation parameter shadows the operation field; request still sends through the
        // field.
        request(new SetWifiReq(operation, wifiIndex, ssid, password), new int[]{121}, boolCallback, responseCallback, SetWifiRsp::new);
    }

    @Override
    public void deleteWifiSyncConfig(List<Long> wifiIndexes, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<DeleteWifiRsp> responseCallback) {
        request(new DeleteWifiReq(wifiIndexes), new int[]{125}, boolCallback, responseCallback, DeleteWifiRsp::new);
    }

    /**
     * Starts the connection test of Wi-Fi sync entry wifiIndex.
     */
    @Override
    public void setWifiSyncTest(Long wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWifiInfoRsp> responseCallback) {
        request(new TestWifiInfoReq(wifiIndex), new int[]{123}, boolCallback, responseCallback, TestWifiInfoRsp::new);
    }

    /**
     * The connection test result of Wi-Fi sync entry wifiIndex.
     */
    @Override
    public void getWifiSyncTestResult(Long wifiIndex, Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<TestWifiResultRsp> responseCallback) {
        request(new TestWifiResultReq(wifiIndex), new int[]{124}, boolCallback, responseCallback, TestWifiResultRsp::new);
    }

    /**
     * Announces a file of size bytes and type fileType for the device to pull (request 112);
     * the device answers with the first range it wants.
     */
    @Override
    public void syncAppFileInfo(int fileType, long size, Callbacks.BoolCallback boolCallback,
                                 Callbacks.ResponseCallback<SyncAppFileRsp> responseCallback) {
        // Reply id 0x71 is shared with syncAppFileData, so every step of the transfer parses the
        // same SyncAppFileRsp with the full frame length.
        request(new SyncAppFileInfoReq(fileType, size), new int[]{0x71}, boolCallback, responseCallback,
                bytes -> new SyncAppFileRsp(bytes, bytes.length));
    }

    /**
     * Sends the range the device asked for (request 114); it answers with the next one or that
     * it is finished.
     */
    @Override
    public void syncAppFileData(int type, long offset, int size, byte[] data, Callbacks.BoolCallback boolCallback,
                              Callbacks.ResponseCallback<SyncAppFileRsp> responseCallback) {
        request(new SyncAppFileDataReq(type, offset, size, data), new int[]{0x71}, boolCallback, responseCallback,
                bytes -> new SyncAppFileRsp(bytes, bytes.length));
    }

    /**
     * Asks the device to check the received file of type fileType against crc (request 116).
     */
    @Override
    public void fileDataCheck(int fileType, short crc, Callbacks.BoolCallback boolCallback,
                              Callbacks.ResponseCallback<FileDataCheckRsp> responseCallback) {
        // The CRC is passed as a short, and the reply on id 117 is parsed with the full frame
        // length.
        request(new FileDataCheckReq(fileType, crc), new int[]{117}, boolCallback, responseCallback,
                bytes -> new FileDataCheckRsp(bytes, bytes.length));
    }

    @Override
    public void getDeviceStatus(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<GetDeviceStatusRsp> responseCallback) {
        // Id 141 also arrives unsolicited, and there onNotify passes on only the raw status.
        request(new GetDeviceStatusReq(), new int[]{141}, boolCallback, responseCallback, GetDeviceStatusRsp::new);
    }

    @Override
    public void fetchOtaFileInfo(Callbacks.BoolCallback boolCallback, Callbacks.ResponseCallback<OtaFileInfoRsp> responseCallback) {
        request(new OtaFileInfoReq(), new int[]{151}, boolCallback, responseCallback, OtaFileInfoRsp::new);
    }

    /**
     * Deletes one recording: request 31 with the session id.
     */
    public static class DeleteRecFileReq extends BleCommand {
        public final long sessionId;

        public DeleteRecFileReq(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public byte[] enPkg() {
            // When packHead yields an empty array, the session id is not appended and the empty
            // array is returned as it is.
            byte[] head = packHead();
            return head.length > 0 ? byteMergeAll(head, TntBleCommUtils.getInstance().toBytes4(sessionId)) : head;
        }

        @Override
        public int getBleProtocolType() {
            return 1;
        }

        @Override
        public int getBleRequestType() {
            return 31;
        }
    }
}
