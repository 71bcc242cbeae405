/*
 * Drives a device link over WiFi. It joins the network the device advertises, runs a WebSocket
 * server the device connects to, checks the device's hello against the stored serial number and
 * completes a handshake. After that it turns SDK calls into queued request packets whose replies
 * are parsed and passed to caller callbacks. WifiConnector reports network events and
 * WifiSocketOperation reports socket traffic back into this one object, which keeps the connection
 * state (serial number, client key, battery data, protocol versions) in shared fields. The calls
 * must come in order: connectWifi or connectByBle, then the network join, the device hello and the
 * handshake, with a single delayed handler message timing out the whole sequence. File transfer
 * adds its own recovery loop that stops and restarts a sync when chunk offsets show a gap.
 */
package com.albeto.sdk.proto;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Message;

import com.torsatec.penblesdk.entity.BleDevice;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements DeviceController for WiFi and is also the callback for the connector, the socket and
 * OTA progress, so every event ends up in this one object.
 */
public class WifiAgent implements DeviceController, WifiSocketOperation.SocketCallback, WifiConnector.ConnectionListener, Callbacks.ProgressCallback {
    /**
     * Static, so it is shared by every instance. onSayHello overwrites it with the device's PDU
     * version and getFileList passes it to SyncSession, so the hello must arrive before a file
     * list is requested.
     */
    public static int pduVersion = 1;
    public final String tag = "WifiAgentImpl";
    public final Context context;
    public final String appKey;
    public final MessageHandler handler;
    public final WifiConnector wifiHelper;
    public final WifiSocketOperation webSocket;
    /**
     * Set through setListener; most callbacks skip notifying when it is null.
     */
    public ResponseListener listener;
    /**
     * Set only when onConnected obtains connection info and cleared by onDisconnected; isConnected
     * and the disconnect notification depend on it being non-null.
     */
    public WifiInfo wifiInfo;
    /**
     * Guards connectWifi against overlapping requests; it is set before the worker task starts and
     * cleared when that task ends, whatever the outcome.
     */
    public boolean connecting = false;
    /**
     * Used when a caller passes a timeout of zero or less, so the four-argument connectWifi always
     * waits 70000 ms.
     */
    public final int connectTimeoutMs = 70000;
    public BleDevice bleDevice = null;
    public String sn = "";
    public String clientKey = "";
    public boolean handshakeDone = false;
    public boolean charging = false;
    /**
     * -1 means no reading yet. It is reset to -1 on destroy and disconnect, seeded from the
     * current agent in connectWifi and updated by heartbeats.
     */
    public int battery = -1;
    public int voltage = -1;
    /**
     * Stays 0 until the device's hello reports its protocol version; connectByBle resets it to 0.
     */
    public int protVersion = 0;
    /**
     * True while a loss-recovery stop is in flight during file sync; every fileSync call clears
     * it.
     */
    public boolean syncing = false;

    /**
     * The MessageHandler built here uses the no-argument Handler constructor, which binds to the
     * creating thread's Looper, so the agent has to be created on a thread that has one.
     */
    public WifiAgent(Context context, String appKey) {
        this.logDebug("--- create ---");
        this.context = context;
        this.appKey = appKey;
        handler = new MessageHandler();
        this.wifiHelper = new WifiConnector(context);
        this.wifiHelper.setListener(this);
        this.webSocket = new WifiSocketOperation();
        this.webSocket.setCallback(this);
    }

    @Override
    public boolean startWifiScan() {
        return wifiHelper.startScan();
    }

    /**
     * Cancels the pending connect timeout and clears the handshake flag, so a TIME_OUT report does
     * not follow the port error; the listener gets SERVER_PORT_USED.
     */
    @Override
    public void onPortInUse() {
        logError("服务器端口被占用 - 服务器端口已被使用");
        handler.removeMessages(handler.what);
        handshakeDone = false;
        if (listener != null) {
            logDebug("通知监听器服务器端口被占用错误");
            ThreadUtils.runAsyncNamed(() -> listener.onWifiConnectFail(ProtocolConstants.ConnectError.SERVER_PORT_USED), "handshake_fail");
        }
    }

    @Override
    public WifiInfo getWifiInfo() {
        return this.wifiInfo;
    }

    @Override
    public String getSn() {
        return sn;
    }

    @Override
    public WifiState getWifiStatus() {
        return wifiHelper.getWifiState();
    }

    @Override
    public boolean isWifiEnabled() {
        return this.wifiHelper.isWifiEnabled();
    }


    @Override
    public int getBatteryLevel() {
        return this.battery;
    }

    /**
     * Releases the connector and the socket first, then puts device identity and battery data back
     * to their initial values; wifiInfo and the listener are left as they are.
     */
    @Override
    public void destroy() {
        this.logDebug("--- destroy ---");
        handshakeDone = false;
        this.wifiHelper.destroy();
        this.webSocket.destroy();
        handshakeDone = false;
        this.charging = false;
        this.battery = -1;
        this.voltage = -1;
        this.bleDevice = null;
        this.sn = "";
        this.clientKey = "";
    }

    @Override
    public void onScanCompleted() {
        logDebug("WiFi 扫描完成 - WiFi 扫描已完成");
        if (listener != null) {
            logDebug("通知监听器 WiFi 扫描完成");
            ThreadUtils.runAsyncNamed(() -> {
                listener.onWifiScanFinish();
            }, "wifiScanFinish");
        }
    }

    /**
     * The WebSocket server is started only when connection info is available. With no info nothing
     * is stored, no server runs and no notification is sent, so the pending connect timeout is
     * what reports the attempt.
     */
    @Override
    public void onConnected() {
        WifiInfo info = this.wifiHelper.getConnectionInfo();
        if (null != info) {
            this.logDebug("获取 WiFi 信息，启动 WebSocket 服务器");
            webSocket.startServer();
            this.wifiInfo = info;
            this.logDebug("WiFi 已连接");
            if (this.listener != null) {
                this.logDebug("通知监听器 WiFi 连接");
                ThreadUtils.runAsyncNamed(() -> {
                    listener.onWifiConnected();
                }, "wifiConnected");
            }
        } else {
            this.logError("WiFi 已连接但无法获取 WiFi 信息");
        }
    }


    @Override
    public boolean isSocketConnected() {
        return this.webSocket.isConnected();
    }

    /**
     * Checks only the stored connection info and client key, not the socket or the handshake; see
     * isSocketConnected and handshakeDone for those.
     */
    @Override
    public boolean isConnected() {
        return this.wifiInfo != null && this.clientKey != null;
    }

    @Override
    public BleDevice getBleDevice() {
        return this.bleDevice;
    }

    @Override
    public void onConnectFailed() {
        logError("WiFi 连接失败 - WiFi 连接失败");
        this.handleConnectFail(ProtocolConstants.ConnectError.CONNECT_FAIL);
    }


    @Override
    public boolean disconnectWifi() {
        return this.wifiHelper.disconnect();
    }

    /**
     * This agent is passed as the progress callback in onOtaPackageRequest; each value is
     * forwarded unchanged to the listener.
     */
    @Override
    public void otaPushProgress(double progress) {
        logDebug("otaPushProgress: " + progress);
        if (listener != null) {
            logDebug("通知监听器 WiFi 状态变化");
            ThreadUtils.runAsync(() -> {
                listener.onProgress(progress);
            });
        }
    }

    @Override
    public void onConnectTimeout() {
        logError("WiFi 连接超时 - WiFi 连接超时");
        this.handleConnectFail(ProtocolConstants.ConnectError.TIME_OUT);
    }

    @Override
    public List<ScanResult> getScanResults() {
        return wifiHelper.getScanResults();
    }

    @Override
    public int getProtVersion() {
        return protVersion;
    }

    @Override
    public int getVoltage() {
        return voltage;
    }

    @Override
    public boolean isCharging() {
        return charging;
    }

    @Override
    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setWifiEnabled(boolean enable) {
        return wifiHelper.setWifiEnabled(enable);
    }

    /**
     * Takes the SSID, password and serial number from the BLE device record and resets protVersion
     * before delegating with the default timeout. The record is kept so getBleDevice returns it.
     */
    @Override
    public void connectByBle(final String clientKey, final BleDevice bleDevice) {
        this.logDebug("使用 BleDevice 连接 WiFi - sn: " + BleLogger.tagWithHash("sn", bleDevice.getSerialNumber()));
        this.bleDevice = bleDevice;
        String devSn = bleDevice.getSerialNumber();
        String wifiName = bleDevice.getWiFiName();
        String wifiPsw = bleDevice.getWiFiPwd();
        this.protVersion = 0;
        BleLogger.info(this.tag, "connect wifi sn: " + BleLogger.tagWithHash("sn", bleDevice.getSerialNumber()) + ", wifiName: " + BleLogger.tagWithHash("ssid", wifiName));
        this.logDebug("开始 WiFi 连接，参数 - SN: " + BleLogger.tagWithHash("sn", devSn) + ", WiFi名称: " + BleLogger.tagWithHash("ssid", wifiName) + ", 协议版本: " + this.protVersion);
        this.connectWifi(bleDevice.getSerialNumber(), clientKey, wifiName, wifiPsw);
    }

    /**
     * The listener hears about a disconnect only if the handshake had finished, so a socket that
     * drops mid-handshake is not reported; the flag is cleared either way.
     */
    @Override
    public void onClientDisconnected() {
        logDebug("客户端断开连接 - WebSocket 客户端已断开，握手状态: " + handshakeDone);
        if (handshakeDone && listener != null) {
            logDebug("通知监听器客户端断开连接");
            ThreadUtils.runAsyncNamed(() -> {
                listener.onClientDisconnect();
            }, "clientDisconnect");
        }
        handshakeDone = false;
        logDebug("握手状态重置为 false");
    }

    /**
     * Passes 0 as the timeout, which the five-argument form replaces with connectTimeoutMs.
     */
    @Override
    public void connectWifi(String sn, String deviceToken, String name, String pwd) {
        this.connectWifi(sn, deviceToken, name, pwd, 0);
    }

    /**
     * Returns at once and does the work on a one-off executor. The battery is seeded from the
     * current agent before the duplicate check, so even an ignored call updates it.
     */
    @Override
    public void connectWifi(String sn, String deviceToken, String name, String pwd, int connectTimeout) {
        this.logDebug("调用 connectWifi - SN: " + BleLogger.tagWithHash("sn", sn) + ", SSID: " + BleLogger.tagWithHash("ssid", name) + ", 超时时间: " + connectTimeout);
        this.battery = AgentManager.getInstance().getCurrentAgent().getBatteryLevel();
        this.logDebug("初始电量: " + this.battery);
        if (this.connecting) {
            BleLogger.warn(this.tag, "frequently connectionWifi ignore!!!");
            this.logError("连接已在进行中，忽略重复请求");
        } else {
            BleLogger.info(this.tag, "connectWifi sn:" + BleLogger.tagWithHash("sn", sn) + " connectTimeout:" + connectTimeout);
            connecting = true;
            this.logDebug("设置 isWaiteConnect = true，开始连接流程");

            // Shutting down right after submitting lets the single queued task run to completion
            // while accepting no new tasks.
            ThreadPoolExecutor executor = ThreadUtils.createExecutor("connectWifi");
            executor.execute(() -> {
                int timeout = connectTimeout;
                BleLogger.info(this.tag, "start validCustomer");
                BleLogger.debug(this.tag, "start checkCustomer", new Object[0]);
                // verifyContext checks the app key against the context; a negative result is
                // reported to the listener as APP_KEY_NOT_MATCH.
                if (HttpUtils.getInstance().verifyContext(this.context, this.appKey)) {
                    this.logDebug("validCustomer result: Pass");
                } else {
                    this.logError("客户验证结果: 失败 - App key 验证失败");
                    this.handleConnectFail(ProtocolConstants.ConnectError.APP_KEY_NOT_MATCH);
                }
                // The join goes ahead only when HttpUtils reports support; otherwise the task just
                // logs and clears connecting.
                if (HttpUtils.getInstance().isSupported()) {
                    this.logDebug("客户验证通过，继续 WiFi 连接");
                    // Example: a connectTimeout of 0 becomes 70000. The handler message below then
                    // fires after 70 s unless a handshake reply, a connect failure or a port error
                    // removes it first.
                    if (timeout <= 0) {
                        timeout = this.connectTimeoutMs;
                    }

                    this.logDebug("设置连接超时: " + timeout + "ms");
                    // This one message times the whole sequence, from network join to handshake
                    // reply. It is cancelled in handleConnectFail, onPortInUse and the handshake
                    // reply handler.
                    handler.sendEmptyMessageDelayed(handler.what, timeout);
                    // Stored after the timer starts and before the join, so onSayHello can check
                    // the device's token against this serial number.
                    this.sn = sn;
                    this.clientKey = deviceToken;
                    this.logDebug("存储设备信息 - SN: " + BleLogger.tagWithHash("sn", sn));

                    try {
                        this.logDebug("尝试连接 WiFi SSID: " + BleLogger.tagWithHash("ssid", name));

                        // A false return and a thrown exception are both reported as CONNECT_FAIL.
                        // A true return only means the request was sent; the outcome arrives later
                        // through onConnected, onConnectFailed or onConnectTimeout.
                        if (!this.wifiHelper.connect(name, pwd, 1, timeout)) {
                            this.logError("Wifi Connect Fail-----");
                            this.handleConnectFail(ProtocolConstants.ConnectError.CONNECT_FAIL);
                        } else {
                            this.logDebug("WiFi 连接请求发送成功");
                        }
                    } catch (Exception e) {
                        BleLogger.error(this.tag, e);
                        this.logError("WiFi 连接过程中发生异常: " + e.getMessage());
                        this.handleConnectFail(ProtocolConstants.ConnectError.CONNECT_FAIL);
                    }
                } else {
                    this.logError("客户验证失败，中止连接");
                }

                // Cleared on every path, so a later call can start again even after a failure.
                this.connecting = false;
            });
            executor.shutdown();
        }
    }

    public final void logError(String msg) {
        BleLogger.warn(this.tag, msg);
    }

    /**
     * Keeps only the digits, cut to nine so the result fits an int. For example "v1.2.3" gives
     * "123" and so 123, while "1.2.3.4.5.6.7.8.9.10" gives "12345678910", cut to 123456789. Null,
     * empty or digit-free input gives 0.
     */
    public final int parseVersion(String versionStr) {
        if (versionStr != null && !versionStr.isEmpty()) {
            try {
                String numericPart = versionStr.replaceAll("[^0-9]", "");
                if (numericPart.isEmpty()) {
                    return 0;
                } else {
                    int maxLength = numericPart.length() > 9 ? 9 : numericPart.length();
                    numericPart = numericPart.substring(0, maxLength);
                    return Integer.parseInt(numericPart);
                }
            } catch (NumberFormatException e) {
                Object[] args = new Object[]{e};
                BleLogger.error(this.tag, "解析版本号失败: " + versionStr, args);
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * The socket is destroyed on every disconnect event. State is reset and the listener notified
     * only when wifiInfo was set, so a repeated event notifies once.
     */
    @Override
    public void onDisconnected() {
        logDebug("WiFi 已断开 - WiFi 连接丢失");
        logDebug("销毁 WebSocket 操作");
        webSocket.destroy();
        if (this.wifiInfo != null) {
            logDebug("重置连接状态变量");
            wifiInfo = null;
            handshakeDone = false;
            charging = false;
            battery = -1;
            voltage = -1;
            bleDevice = null;
            sn = "";
            clientKey = "";
            if (listener != null) {
                logDebug("通知监听器 WiFi 断开连接");
                ThreadUtils.runAsyncNamed(() -> listener.onWifiDisconnected(), "wifiDisconnected");
            }
        }
    }

    /**
     * Removes the pending timeout message so the same attempt is not also reported as TIME_OUT,
     * then notifies. An exception thrown by the listener is caught and logged inside the task.
     */
    public final void handleConnectFail(ProtocolConstants.ConnectError errorCode) {
        this.logError("WiFi 连接失败 - " + errorCode + "，移除超时处理器");
        handler.removeMessages(handler.what);
        if (listener != null) {
            this.logDebug("通知监听器 WiFi 连接失败: " + errorCode);
            ThreadUtils.runAsyncNamed(() -> {
                try {
                    listener.onWifiConnectFail(errorCode);
                } catch (Exception e) {
                    BleLogger.warn(this.tag, e, "wifiConnectFail-" + errorCode);
                    this.logError("listener.wifiConnectFail 中的异常: " + e.getMessage());
                }

            }, "wifiConnectFail");
        }

    }

    /**
     * Debug lines go to the log file via BleLogger.writeToFile, while logError writes at warn
     * level.
     */
    public final void logDebug(String msg) {
        BleLogger.writeToFile(this.tag + ":" + msg);
    }

    /**
     * Replies for SPEED_TEST are parsed into SpeedTestRsp; a reply that cannot be parsed is logged
     * and not passed to the callback.
     */
    @Override
    public void speedTest(boolean isSpeedTest, int processingLength, final Callbacks.MessageCallback<SpeedTestRsp> callback) {
        logDebug("调用 speedTest - 是否开始: " + isSpeedTest + ", 包大小: " + processingLength);
        PendingRequest request = new PendingRequest(
                new int[]{ProtoConstants.CommandCodes.SPEED_TEST}, new SpeedTestReq(isSpeedTest, processingLength).enPkg(), false, bs -> {
            logDebug("收到 speedTest 响应，数据长度: " + bs.length);
            SpeedTestRsp rsp = null;
            try {
                rsp = new SpeedTestRsp(bs);
                logDebug("SpeedTest 响应解析成功");
            } catch (Exception e) {
                BleLogger.error(this.tag, e, "speedTest Error");
                logError("解析 speedTest 响应失败: " + e.getMessage());
            }
            if (rsp != null && callback != null) {
                logDebug("调用 speedTest 回调");
                callback.onMessage(rsp);
            }
        });
        logDebug("通过 WebSocket 发送 speedTest 请求");
        webSocket.enqueueRequest(request);
        // When stopping, the SPEED_TEST reply handlers are removed just after the stop request is
        // queued.
        if (!isSpeedTest) {
            logDebug("停止 speedTest，移除响应回调");
            webSocket.removeResponsesById(ProtoConstants.CommandCodes.SPEED_TEST);
        }
    }

    /**
     * SyncSession is a shared singleton restarted here with startTime and the current pduVersion.
     * Each command 11 reply is fed to it, and the callback fires only once it reports the tag data
     * complete.
     */
    @Override
    public void getFileList(final long startTime, boolean isFileInfo, final Callbacks.MessageCallback<GetFileListRsp> callback) {
        BleLogger.writeToFile("调用 getFileList - 会话ID: " + startTime + ", 仅一个: " + isFileInfo);
        final SyncSession sessionsHelper = SyncSession.getInstance();
        sessionsHelper.start(startTime, pduVersion);
        logDebug("SessionsHelper 初始化，会话ID: " + startTime + ", PDU版本: " + pduVersion);

        PendingRequest request = new PendingRequest(
                new int[]{11}, new GetFileListReq(sessionsHelper.getStartTime(), startTime, isFileInfo).enPkg(), false, bs -> {
            logDebug("收到 getFileList 响应，数据长度: " + bs.length);
            try {
                sessionsHelper.onTagPacket(bs);
                logDebug("文件列表数据已由 SessionsHelper 处理");
            } catch (Exception e) {
                BleLogger.error(this.tag, e, "wifi getFileList Error");
                logError("处理文件列表数据时出错: " + e.getMessage());
                this.webSocket.removeResponsesById(11);
                if (callback != null) {
                    callback.onMessage(null);
                }
                return;
            }

            if (callback != null && sessionsHelper.isTagComplete()) {
                logDebug("所有文件列表数据已接收，调用回调");
                // The handler is removed before the data is delivered, so no later command 11
                // packet reaches this finished session.
                this.webSocket.removeResponsesById(11);
                callback.onMessage(sessionsHelper.getTagData());
            }

        });
        logDebug("通过 WebSocket 发送 getFileList 请求");
        webSocket.enqueueRequest(request);
    }


    /**
     * Starts a normal sync with isStop false, so the first status and every in-order chunk reach
     * the callbacks.
     */
    @Override
    public void fileSyncStart(long sessionId, int start, int end, int offset, Callbacks.MessageCallback<FileSyncStatusRsp> statusCallback, Callbacks.MessageCallback<FileSyncContentRsp> contentCallback) {
        logDebug("调用 fileSyncStart - 会话ID: " + sessionId + ", 场景: " + start + ", 开始: " + end + ", 结束: " + offset);
        fileSync(sessionId, start, end, offset, false, statusCallback, contentCallback);
    }

    /**
     * Registers one handler for both status (12) and content (13) replies. Restarts after a loss
     * come back through this method with isStop true and the last good position as the new end
     * value. syncing is cleared first so a restarted sync begins outside recovery.
     */
    public final void fileSync(long sessionId, int start, int end, int offset, boolean isStop, Callbacks.MessageCallback<FileSyncStatusRsp> statusCallback, Callbacks.MessageCallback<FileSyncContentRsp> contentCallback) {
        logDebug("调用 fileSync - 会话ID: " + sessionId + ", 场景: " + start + ", 开始: " + end + ", 结束: " + offset + ", 是否丢包: " + isStop);
        this.syncing = false;
        webSocket.enqueueRequest(new PendingRequest(new int[]{12, 13}, new FileSyncReq(sessionId, start, end, offset).enPkg(), false, new PacketCallbacks.DataCallback() {
            // Next byte position expected. It starts at the end argument, which a restart sets to
            // the last position received.
            int lastPosition = end;
            // True while the stream is being resumed. It comes from isStop on a restart or is set
            // when a gap is detected, and it is cleared by the first in-order chunk.
            boolean resending = isStop;
            // Ensures only one of the three restart paths (timeout, last chunk during recovery,
            // stop reply) starts a new sync for this handler.
            boolean stopping = false;
            // Recovery budget in ms, counted down in 10 ms steps by timeoutTask and put back to
            // 5000 by resetTimeout.
            long timeoutMs = 5000L;
            ThreadPoolExecutor timeoutExecutor = null;
            // Counts down the loss-recovery timeout and restarts the sync from the last position once it expires
            private final Runnable timeoutTask = () -> {
                // While time remains it sleeps 10 ms and continues only if its executor is still
                // running, so stopTimeout ends the task within one step. Once below zero, it
                // restarts from lastPosition only if recovery is still active and no other path
                // has restarted, then shuts its executor down.
                while (true) {
                    if (this.timeoutMs >= 0L) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            BleLogger.error(WifiAgent.this.tag, e);
                        }

                        this.timeoutMs -= 10L;
                        if (this.timeoutExecutor != null && !this.timeoutExecutor.isShutdown()) {
                            continue;
                        }
                        return;
                    } else {
                        if (WifiAgent.this.syncing && this.timeoutExecutor != null && !this.timeoutExecutor.isShutdown()) {
                            if (this.stopping) {
                                return;
                            }

                            this.stopping = true;
                            WifiAgent.this.logDebug("---handleMessage isPacketLossStopSync wifi---");
                            ThreadUtils.runAsyncNamed(() -> {
                                WifiAgent.this.fileSync(sessionId, start, lastPosition, offset, true, statusCallback, contentCallback);
                            }, "wifiFileSync");
                        }

                        this.stopTimeout();
                        return;
                    }
                }
            };

            // Shutting down and nulling the executor makes the running task exit on its next check
            // and lets resetTimeout start a fresh one.
            public void stopTimeout() {
                if (this.timeoutExecutor != null) {
                    this.timeoutExecutor.shutdown();
                    this.timeoutExecutor = null;
                }

            }

            // Refills the budget to 5000 ms. A task is started only when none exists, so repeated
            // calls during recovery just push the deadline back.
            public void resetTimeout() {
                this.timeoutMs = 5000L;
                if (this.timeoutExecutor == null) {
                    this.timeoutExecutor = ThreadUtils.createExecutor("TimeoutSyncFileStopWifi");
                    this.timeoutExecutor.execute(this.timeoutTask);
                }

            }

            @Override
            public void onData(byte[] data) {
                int cmdId = BlePackageUtils.readCommandId(data);
                switch (cmdId) {
                    // A status above zero, or one that cannot be parsed, removes the status
                    // handler. In a resumed sync other statuses are not passed on, so the caller
                    // does not see a start status again for each restart.
                    case 12 -> {
                        FileSyncStatusRsp syncStatus = null;
                        try {
                            syncStatus = new FileSyncStatusRsp(data);
                        } catch (Exception e) {
                            BleLogger.error(WifiAgent.this.tag, e, "onFileStatusResponse Error");
                        }

                        boolean removeCallback;
                        if (syncStatus != null) {
                            removeCallback = syncStatus.getStatus() > 0;
                        } else {
                            removeCallback = true;
                        }

                        if (removeCallback) {
                            WifiAgent.this.webSocket.removeResponsesById(12);
                        }

                        if (!this.resending || removeCallback) {
                            if (statusCallback != null) {
                                statusCallback.onMessage(syncStatus);
                            }
                        }
                    }
                    case 13 -> {
                        FileSyncContentRsp content = null;

                        try {
                            content = new FileSyncContentRsp(data);
                        } catch (Exception e) {
                            BleLogger.error(WifiAgent.this.tag, e, "onFileContentResponse Error");
                        }

                        if (content != null) {
                            // Chunks from another session are dropped without touching
                            // lastPosition.
                            if (content.getSessionId() != sessionId) {
                                WifiAgent.this.logError("sessionId Mismatch:" + sessionId + " this session:" + content);
                                return;
                            }

                            // A last chunk during recovery restarts the sync from lastPosition
                            // instead of being delivered. In normal mode it ends the stream by
                            // removing the content handler and delivering the chunk. In a resumed
                            // sync before the first in-order chunk it is neither delivered nor
                            // used.
                            if (content.isLast()) {
                                if (WifiAgent.this.syncing) {
                                    if (!this.stopping) {
                                        this.stopping = true;
                                        this.stopTimeout();
                                        WifiAgent.this.logDebug("---isPacketLossStopSync---");
                                        ThreadUtils.runAsyncNamed(() -> {
                                            WifiAgent.this.fileSync(sessionId, start, this.lastPosition, offset, true, statusCallback, contentCallback);
                                        }, "wifiFileSync");
                                    }
                                } else if (!this.resending) {
                                    WifiAgent.this.webSocket.removeResponsesById(13);
                                    if (contentCallback != null) {
                                        contentCallback.onMessage(content);
                                    }
                                }
                            } else {
                                // Example: with lastPosition 1024, a chunk at offset 1024 gives 0,
                                // so its bytes are delivered and lastPosition grows by its length,
                                // say to 1536. A following chunk at offset 2048 gives 512, which
                                // is a gap.
                                int packLength = content.getOffset() - this.lastPosition;
                                if (packLength != 0) {
                                    // During recovery each further out-of-order chunk pushes the
                                    // timeout back, so the restart waits for the stop reply or for
                                    // the stream to go quiet.
                                    if (WifiAgent.this.syncing) {
                                        this.resetTimeout();
                                    } else if (packLength >= 0 && !this.resending) {
                                        this.resending = true;
                                        WifiAgent.this.logError("start resend syncFileStart(sessionId:" + sessionId + ",lastPosition:" + this.lastPosition + ")");
                                        ThreadUtils.runAsyncNamed(() -> {
                                            // The stop reply restarts the sync from lastPosition
                                            // unless the timeout or a last chunk already did.
                                            Callbacks.MessageCallback<FileSyncStopRsp> stopCallback = y -> {
                                                if (this.stopping) {
                                                    return;
                                                }

                                                this.stopTimeout();
                                                this.stopping = true;
                                                ThreadUtils.runAsyncNamed(() -> {
                                                    WifiAgent.this.fileSync(sessionId, start, this.lastPosition, offset, true, statusCallback, contentCallback);
                                                }, "wifiFileSync");
                                            };
                                            // syncing is set before the stop is sent, so
                                            // fileSyncStop keeps the content handler registered.
                                            // The timeout starts in case no stop reply arrives.
                                            WifiAgent.this.syncing = true;
                                            WifiAgent.this.fileSyncStop(sessionId, start, stopCallback);
                                            this.resetTimeout();
                                        }, "fileSyncLossPkgStop");
                                    }
                                } else {
                                    // In-order chunk: leaves resending mode and advances
                                    // lastPosition by the chunk length before delivering it.
                                    this.resending = false;
                                    this.lastPosition += content.getContent().length;
                                    if (contentCallback != null) {
                                        contentCallback.onMessage(content);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }));
    }


    /**
     * The callback is always called, with null when the reply cannot be parsed.
     */
    @Override
    public void fileDelete(long sessionId, int start, final Callbacks.MessageCallback<FileDeleteRsp> callback) {
        logDebug("调用 fileDelete - 会话ID: " + sessionId + ", 场景: " + start);
        PendingRequest request = new PendingRequest(
                new int[]{14}, new FileDeleteRequest(sessionId, start).enPkg(), true, bs -> {
            logDebug("收到 fileDelete 响应，数据长度: " + bs.length);
            FileDeleteRsp rsp = null;
            try {
                rsp = new FileDeleteRsp(bs);
                logDebug("FileDelete 响应解析成功");
            } catch (Exception e) {
                BleLogger.error(this.tag, e, "fileDelete Error");
                logError("解析 fileDelete 响应失败: " + e.getMessage());
            }
            if (callback != null) {
                logDebug("调用 fileDelete 回调");
                callback.onMessage(rsp);
            }
        });
        logDebug("通过 WebSocket 发送 fileDelete 请求");
        webSocket.enqueueRequest(request);
    }

    /**
     * recovering captures syncing at call time. A stop sent by the loss recovery in fileSync keeps
     * the command 13 handler, while a caller's stop removes it when the reply arrives.
     */
    @Override
    public void fileSyncStop(long sessionId, int start, Callbacks.MessageCallback<FileSyncStopRsp> callback) {
        logDebug("调用 fileSyncStop - 会话ID: " + sessionId + ", 场景: " + start);
        boolean recovering = this.syncing;
        PendingRequest request = new PendingRequest(
                new int[]{15}, new FileSyncStopReq(sessionId, start).enPkg(), true, bs -> {
            logDebug("收到 fileSyncStop 响应，数据长度: " + bs.length);
            if (!recovering) {
                logDebug("移除 FILE_SYNC_CONTENT 响应回调");
                this.webSocket.removeResponsesById(13);
            }

            FileSyncStopRsp y = null;

            try {
                y = new FileSyncStopRsp(bs);
                logDebug("FileSyncStop 响应解析成功");
            } catch (Exception e) {
                BleLogger.error(this.tag, e, "fileSyncStop Error");
                logError("解析 fileSyncStop 响应失败: " + e.getMessage());
            }

            if (callback != null) {
                logDebug("调用 fileSyncStop 回调");
                callback.onMessage(y);
            }
        });
        logDebug("通过 WebSocket 发送 fileSyncStop 请求");
        webSocket.enqueueRequest(request);
    }

    /**
     * Sends an empty JSON body as command 16; the callback gets the parsed reply or null.
     */
    @Override
    public void extendExitTime(final Callbacks.MessageCallback<ExtendExitTimeRsp> callback) {
        webSocket.enqueueRequest(
                new PendingRequest(
                        new int[]{16}, new EmptyJsonReq().enPkg(), true, bs -> {
                    ExtendExitTimeRsp rsp = null;
                    try {
                        rsp = new ExtendExitTimeRsp(bs);
                    } catch (Exception e) {
                        BleLogger.error(this.tag, e, "extendExitTime Error");
                    }
                    if (callback != null) {
                        callback.onMessage(rsp);
                    }
                }));

    }

    /**
     * Log data comes as repeated replies, and the handler stays registered while each reply parses
     * with an offset of zero or more. A negative offset or a parse failure removes the handlers
     * for command id 101; the callback is still called, possibly with null.
     */
    @Override
    public void getDeviceLog(boolean isGetLogs, final Callbacks.MessageCallback<GetDeviceLogRsp> callback) {
        logDebug("调用 getDeviceLog - 是否开始: " + isGetLogs);
        PendingRequest request = new PendingRequest(
                new int[]{ProtoConstants.CommandCodes.DEVICE_LOG}, new GetDeviceLogReq(isGetLogs).enPkg(), false, bs -> {
            logDebug("收到 getDeviceLog 响应，数据长度: " + bs.length);
            GetDeviceLogRsp rsp = null;
            try {
                rsp = new GetDeviceLogRsp(bs);
                logDebug("GetDeviceLog 响应解析成功，偏移量: " + rsp.getOffset());
            } catch (Exception e) {
                BleLogger.error(this.tag, e, "getDeviceLog Error");
                logError("解析 getDeviceLog 响应失败: " + e.getMessage());
            }
            if (rsp != null && rsp.getOffset() >= 0) {
            } else {
                logDebug("设备日志传输完成，移除回调");
                this.webSocket.removeResponsesById(101);
            }

            if (callback != null) {
                logDebug("调用 getDeviceLog 回调");
                callback.onMessage(rsp);
            }
        });
        logDebug("通过 WebSocket 发送 getDeviceLog 请求");
        webSocket.enqueueRequest(request);


    }

    /**
     * File size and uid are read from the OtaPushHelper singleton, so it must be prepared before
     * this call. The version name becomes a number through parseVersion, and the uid fills two
     * fields of the request. No reply handler is registered.
     */
    @Override
    public void startOtaPush(String token, String versionName, int fileId, Callbacks.ResultCallback cb) {
        int fileSize = OtaPushHelper.getInstance().getFileSizeInt();
        int otaUid = OtaPushHelper.getInstance().getOtaUidInt();
        int version = this.parseVersion(versionName);
        PendingRequest request = new PendingRequest(new int[]{20}, new WifiOtaPushReq(fileSize, version, otaUid, otaUid).enPkg(), false, null);
        this.logDebug("通过 WebSocket 发送 startOtaPush 请求");
        webSocket.enqueueRequest(request);
    }

    @Override
    public void onClientConnected() {
        logDebug("客户端已连接 - WebSocket 客户端连接成功");
    }


    /**
     * The device proves it is the expected unit by sending the uppercase MD5 hex of the serial
     * number; only then is the handshake request with clientKey queued. A mismatch only logs, so
     * the pending connect timeout ends the attempt.
     */
    @Override
    public void onSayHello(SayHelloResponse p) {
        logDebug("收到 clientSayHello protVersion:" + p.getProtocolVersion());
        this.protVersion = p.getProtocolVersion();
        // Updates the static pduVersion that getFileList later hands to SyncSession.
        pduVersion = p.getPduVersion();
        logDebug("协议版本 - protVersion: " + this.protVersion + ", pduVersion: " + pduVersion);
        String snMd5 = ByteUtils.md5HexUtf8(this.sn).toUpperCase();
        BleLogger.debug(this.tag, "SN 验证中", new Object[0]);
        if (snMd5.equals(p.getToken().toUpperCase())) {
            this.logDebug("SN 验证成功，继续握手");
            PendingRequest request = new PendingRequest(
                    new int[]{1}, new HandshakeReq(this.clientKey).enPkg(), true, bs -> {
                this.logDebug("收到握手响应，数据长度: " + bs.length);
                // Any handshake reply, good or bad, cancels the connect timeout.
                handler.removeMessages(handler.what);
                HandshakeRsp rsp = null;
                try {
                    rsp = new HandshakeRsp(bs);
                    logDebug("握手响应解析成功，状态: " + rsp.getStatus());
                } catch (Exception e) {
                    BleLogger.error(this.tag, e, "HandshakeReq");
                    logError("解析握手响应失败: " + e.getMessage());
                }
                // Only status 0 counts as success. Any other status, or a reply that cannot be
                // parsed, is reported as HANDSHAKE_FAIL.
                if (rsp != null && rsp.getStatus() == 0) {
                    logDebug("握手成功，设置 handshake = true");
                    handshakeDone = true;
                    if (listener != null) {
                        logDebug("通知监听器握手成功");
                        ThreadUtils.runAsyncNamed(() -> {
                            listener.onHandshakeSuccess();
                        }, "handshake_success");
                    }
                } else {
                    logError("握手失败，状态: " + (rsp != null ? rsp.getStatus() : "null"));
                    handshakeDone = false;
                    if (listener != null) {
                        logDebug("通知监听器握手失败");
                        ThreadUtils.runAsyncNamed(() -> {
                            listener.onWifiConnectFail(ProtocolConstants.ConnectError.HANDSHAKE_FAIL);
                        }, "handshake_fail");
                    }
                }
            });

            logDebug("通过 WebSocket 发送握手请求");
            webSocket.enqueueRequest(request);
        } else {
            this.logError("SN 验证失败 - WiFi 连接不匹配");
        }

    }

    /**
     * The listener is told only when charging state, level or voltage changed, but a pong is sent
     * for every ping. The notification reads the fields when it runs, so it can show values from a
     * later ping.
     */
    @Override
    public void onHeartbeatPing(HeartbeatPing ping) {
        this.logDebug("收到 clientPing: " + ping);
        final boolean newChargingState = ping.isCharging();
        final int newBattery = ping.getBatteryLevel();
        final int newVoltage = ping.getBatteryVoltage();
        this.logDebug("电池信息 - 充电状态: " + newChargingState + ", 电量: " + newBattery + ", 电压: " + newVoltage);
        if (this.charging != newChargingState || this.battery != newBattery || this.voltage != newVoltage) {
            this.logDebug("电池信息发生变化，更新数值");
            this.charging = newChargingState;
            this.battery = newBattery;
            this.voltage = newVoltage;
            if (this.listener != null) {
                this.logDebug("通知监听器电池电量更新");
                ThreadUtils.runAsyncNamed(() -> {
                    this.listener.onBatteryLevelUpdate(this.charging, this.battery, this.voltage);
                }, "batteryInfoUpdate");
            }
        }

        this.logDebug("发送 HeartbeatPong 响应");
        webSocket.enqueueRequest(new PendingRequest(new EmptyJsonPacket().enPkg()));
    }

    @Override
    public void onOtherMessage(byte[] bs) {
        this.logDebug("其他客户端接收数据长度:" + bs.length + " (未处理的消息类型)");
    }

    /**
     * Maps the status code with OtaTransferStatus.fromCode and calls the listener directly rather
     * than through ThreadUtils.
     */
    @Override
    public void onOtaStatus(WifiOtaPackageStatusRsp b) {
        listener.onOtaStatus(ProtocolConstants.OtaTransferStatus.fromCode(b.getStatus()));
    }

    /**
     * Passes the requested range, payload size, uid and send rate to OtaPushHelper, along with the
     * socket and this agent as the progress callback.
     */
    @Override
    public void onOtaPackageRequest(WifiOtaPackageInfoRsp o) {
        OtaPushHelper.getInstance().startWifiOtaPush(webSocket, o.getStart(), o.getEnd(), o.getPayloadSize(), o.getUid(), o.getSendRatePps(), this);
    }

    /**
     * Tears the socket down at once; connection fields are left untouched here.
     */
    @Override
    public void onWifiClosing(WifiCloseRsp x) {
        logDebug("收到 clientWifiClosing: " + x);
        logDebug("销毁 WebSocket 操作");
        webSocket.destroy();
        if (listener != null) {
            logDebug("通知监听器设备切换到 BT 模式");
            ThreadUtils.runAsyncNamed(() -> {
                listener.onWifiClosed(x);
            }, "deviceSwitchBtMode");
        }
    }

    @Override
    public void onClientTips(TipsRsp n) {
        logDebug("收到 clientTips: " + n);
        if (listener != null) {
            logDebug("通知监听器客户端提示");
            ThreadUtils.runAsyncNamed(() -> {
                listener.onClientTips(n);
            }, "clientTips");
        }
    }

    @Override
    public void onUniversalError(UniversalErrRsp r) {
        logError("收到 clientUniversalErr: " + r);
    }

    @Override
    public void onWifiStateChanged(WifiState newStatus, WifiState oldStatus) {
        logDebug("WiFi 状态变化 - 从 " + oldStatus + " 到 " + newStatus);
        if (listener != null) {
            logDebug("通知监听器 WiFi 状态变化");
            ThreadUtils.runAsyncNamed(() -> {
                listener.onWifiStatusChange(newStatus, oldStatus);
            }, "wifiStatusChange");

        }
    }

    /**
     * Carries only the connect-timeout message, and every removeMessages call in the agent refers
     * to its what value.
     */
    public class MessageHandler extends Handler {
        public final int what = 1;

        public MessageHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Removes any other queued copies before reporting TIME_OUT, so one attempt is
            // reported once.
            if (msg.what == this.what) {
                this.removeMessages(this.what);
                WifiAgent.this.handleConnectFail(ProtocolConstants.ConnectError.TIME_OUT);
            }

        }
    }
}
