/*
 * Runs a WebSocket server on port 8081 that exchanges binary packets with one client, using the
 * session key, nonce and salt of the current BLE agent's operation. Callers queue requests with
 * enqueueRequest. startServer starts sendLoop on the executor, and sendLoop hands one request at a
 * time to sendRequest. From port version 20 on, sendRequest prefixes a 4-byte sequence number and
 * encrypts; a request that has a callback goes into pendingResponses before it is sent. Binary
 * frames go to onReceivedBytes, which decrypts, checks the sequence and routes the payload either
 * to a matching pending request or to handleResponse, which turns known command IDs into
 * SocketCallback events. destroy stops the loop, clears both queues and stops the server.
 */
package com.albeto.sdk.proto;

import android.util.Log;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Wi-Fi 通道的 WebSocket 服务端（端口 8081）：
 *
 * <p><b>出包：</b></p>
 * <ul>
 *   <li>端口版本 v &lt; 20：完全走明文，不加密。</li>
 *   <li>v &gt;= 20：明文 Payload 前置 4 字节发送序列号，再用 BLE 会话的 Key/Nonce/AD 加密（AES-GCM 或 ChaCha20-Poly1305）。</li>
 * </ul>
 *
 * <p><b>收包：</b></p>
 * <ul>
 *   <li>会话参数齐全时先解密，解密后前 4 字节为接收序列号，剩余字节为真正 Payload。</li>
 *   <li>否则原包按明文解析。</li>
 * </ul>
 */
public class WifiSocketOperation {

    /**
     * Sleep in milliseconds used by sendLoop when nothing more is queued or no client is open.
     */
    public static final long HEARTBEAT_IDLE_MS = 30L;
    /**
     * Shorter sleep used while more requests remain queued, so a backlog drains at about one
     * request per 5 ms plus the send time.
     */
    public static final long BUSY_POLL_MS = 5L;
    /**
     * Created by startServer and set to null by stopServer; isConnected requires it to be
     * non-null.
     */
    public WebSocketServer server;
    /**
     * The one connected peer and the target of every send. onOpen sets it; onClose (except for
     * code 1002), onError and stopServer clear it.
     */
    public WebSocket client;
    /**
     * Runs sendLoop. The loop exits on its next pass once this is null or shut down, which is what
     * destroy arranges.
     */
    public ExecutorService loopExecutor;
    public SocketCallback callback;
    public final String logTag = "WebSocketOperation";
    /**
     * Static, so every instance shares it. onOpen resets it to 1 and sendRequest increments it
     * before use, so the first encrypted packet to an 881 device carries 2.
     */
    public static int sendSeq = 1; // 881 设备的发送序号，每次加密发送前自增
    /**
     * Starts at -1 so the first decrypted message with a sequence of 0 or more passes, because
     * onReceivedBytes drops any sequence not greater than this value.
     */
    public static int recvSeq = -1; // 881 设备的接收序号，取自解密后数据的前4字节
    /**
     * Thread-safe FIFO: enqueueRequest fills it, sendLoop drains it and destroy clears it.
     */
    public final LinkedBlockingQueue<PendingRequest> sendQueue = new LinkedBlockingQueue<>();
    // The send thread adds to it, the socket thread and callbacks take from it: each use holds
    // this object's lock.
    public final LinkedList<PendingRequest> pendingResponses = new LinkedList<>();
    /**
     * The request in flight. sendRequest sets it and clears it on every normal return, and
     * sendLoop clears it when it has expired. It is volatile so sendLoop sees a reset made under
     * the lock.
     */
    public volatile PendingRequest currentRequest;
    /**
     * Command ID of the last received message, used only so that a run of the same type is logged
     * once instead of per packet.
     */
    public int lastMessageType = -1;

    /**
     * Loops without end on loopExecutor and sends at most one request per pass, only while a
     * client is open and no request is in flight.
     */
    public final Runnable sendLoop = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    // Polled on every pass because shutdown() does not interrupt a running task;
                    // without this check destroy could not end the loop.
                    if (loopExecutor == null || loopExecutor.isShutdown()) {
                        logDebug("【WiFi发送线程】发送线程池已关闭，退出循环");
                        break;
                    }
                    if (isConnected() && !sendQueue.isEmpty()) {
                        if (currentRequest == null) {
                            // Normally returns at once, since the queue was just seen non-empty
                            // and only this loop takes from it.
                            PendingRequest request = sendQueue.take();
                            int remaining = sendQueue.size();
                            logMessage("【WiFi发送线程】从队列中取出请求，剩余队列大小: " + remaining);
                            // If the send fails (no agent, missing session values, lost
                            // connection) the request is not put back in the queue, and the loop
                            // falls through to the sleep below.
                            if (sendRequest(request)) {
                                Thread.sleep(remaining > 0 ? BUSY_POLL_MS : HEARTBEAT_IDLE_MS);
                                continue;
                            }
                        } else if (currentRequest.isExpired()) {
                            logDebug("【WiFi发送线程】当前请求已超时，清空当前请求");
                            currentRequest = null;
                        }

                        Thread.sleep(sendQueue.isEmpty() ? HEARTBEAT_IDLE_MS : BUSY_POLL_MS);
                    } else {
                        // While disconnected, isConnected logs its failed check, so an idle loop
                        // writes a log line about every 30 ms.
                        Thread.sleep(HEARTBEAT_IDLE_MS);
                    }
                } catch (Exception e) {
                    BleLogger.error(logTag, e);
                    logError("【WiFi发送线程】发送线程发生异常: " + e.getMessage());
                }
            }
        }
    };

    /**
     * The server thread calls the connection events directly; handleResponse delivers the message
     * events on new named threads through ThreadUtils.runAsyncNamed.
     */
    public interface SocketCallback {
        /**
         * 2.4G 端口已被占用，服务器无法启动
         */
        void onPortInUse();

        void onWifiClosing(WifiCloseRsp wifiClose);

        void onSayHello(SayHelloResponse cliSayHello);

        void onHeartbeatPing(HeartbeatPing pkg);

        void onClientTips(TipsRsp tips);

        /**
         * 2.4G OTA 客户端状态同步
         */
        void onOtaStatus(WifiOtaPackageStatusRsp pkg);

        void onOtaPackageRequest(WifiOtaPackageInfoRsp pkg);

        void onUniversalError(UniversalErrRsp pkg);

        /**
         * Receives the payload unparsed for every command ID that handleResponse does not decode.
         */
        void onOtherMessage(byte[] data);

        /**
         * Called from onOpen after the sequence counters have been reset.
         */
        void onClientConnected();

        /**
         * Called from onClose for any code but 1002, and from onError for errors other than a
         * failed bind.
         */
        void onClientDisconnected();
    }

    /**
     * 启动：创建服务器
     */
    public void startServer() {
        logWifi("---server create start---");
        // Binds port 8081 on all interfaces; the second argument is the library's decoder thread
        // count, so one thread decodes incoming frames and handles them in arrival order.
        server = new WebSocketServer(new InetSocketAddress(8081), 1) {
            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                logDebug("client socket close " + conn.getRemoteSocketAddress().getHostString() + " code:" + code
                        + " reason:" + reason + " remote:" + remote);
                logDebug("【WiFi断开】" + "1.客户端连接已关闭 - IP: " + conn.getRemoteSocketAddress().getHostString() +
                        ", 关闭码: " + code + ", 原因: " + reason + ", 是否远程关闭: " + remote);
                // Close code 1002 leaves client in place and sends no event; every other code
                // clears client and reports a disconnect.
                if (code != 1002) {
                    logDebug("【WiFi断开】" + "2.onClose " + "关闭websocketcode:" + code + " reason:" + reason + " remote:"
                            + remote);
                    client = null;
                    if (callback != null) {
                        callback.onClientDisconnected();
                    }
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                // conn can be null for server-level errors such as a failed bind, so the host
                // falls back to an empty string.
                String host = conn != null ? conn.getRemoteSocketAddress().getHostString() : "";
                String err = ex.getLocalizedMessage();
                // -1 marks errors that carry no WebSocket close code.
                int closeCode = (ex instanceof InvalidDataException) ? ((InvalidDataException) ex).getCloseCode() : -1;
                BleLogger.error(logTag, ex);
                logError("server Error " + host + " Exception:" + err);
                logError("【WiFi错误】" + "服务器发生错误 - IP: " + host +",ex:"+ex+
                        ", closeCode:" + closeCode + ", 异常信息: " + err);
                logError("【WiFi错误】" + "服务器错误堆栈 - IP: " + host +", stack: "+  Log.getStackTraceString(ex));

                // InvalidDataException is only logged, and the connection is left as it is.
                if (!(ex instanceof InvalidDataException)) {
                    // A failed bind is recognised only by the text of the exception message, and
                    // in that case the client is not touched.
                    if(err != null && err.contains("Address already in use")){
                        logDebug("webSocketServer Address already in use");
                        logDebug("【WiFi错误】" + "端口已被占用，无法启动服务器");
                        if(callback != null){
                            callback.onPortInUse();
                        }
                    }else{
                        // Any other error closes and drops the current client and reports a
                        // disconnect, even when conn is null.
                        logError("【WiFi错误】" + "连接异常，正在关闭连接");
                        if (client != null)
                            client.close();
                        client = null;
                        if (callback != null) {
                            callback.onClientDisconnected();
                        }
                    }
                }
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                logMessage("new String Message " + conn.getRemoteSocketAddress().getHostString() + " :" + message);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                logWifi("new client wifiConnected:" + conn.getRemoteSocketAddress().getHostString());
                logWifi("【WiFi连接】客户端已连接，IP地址: " + conn.getRemoteSocketAddress().getHostString());
                client = conn;
                // The sequence counters are reset for the new link only when a callback is
                // registered.
                if (callback != null) {
                    sendSeq = 1;
                    recvSeq = -1;
                    logWifi("【WiFi连接】初始化序列号 - 发送序列号: " + sendSeq + ", 接收序列号: " + recvSeq);
                    callback.onClientConnected();
                }
            }

            @Override
            public void onStart() { // 服务创建成功回调
                logWifi("server create success:" + server.getAddress().toString());
                logWifi("【WiFi服务器】WebSocket服务器启动成功，监听地址: " + server.getAddress().toString());
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                super.onMessage(conn, message);
                if (message == null) {
                    logDebug("【WiFi接收】收到空ByteBuffer消息，已忽略");
                    return;
                }
                // slice() gives a view from the buffer's position to its limit, so data receives
                // exactly the unread bytes and the caller's buffer position does not move.
                ByteBuffer dup = message.slice();
                byte[] data = new byte[dup.remaining()];
                dup.get(data);
                if (BleLogger.debugEnabled) {
                    int logLevel = BleLogger.logLevel;
                }
                // Parsing and dispatch errors are caught and logged here, so one bad packet does
                // not end the handling of later frames.
                try {
                    onReceivedBytes(data);
                } catch (Exception ex) {
                    BleLogger.error(logTag, ex);
                    logError("【WiFi接收】onClientMessage发生异常: " + ex.getMessage());
                    logError("【WiFi接收】onClientMessage堆栈: " + Log.getStackTraceString(ex));

                }
            }
        };

        // With the lost-connection ping check turned off, a silent client stays in client until a
        // close or an error arrives.
        server.setConnectionLostTimeout(0);//代表把websocket断线检测关掉
        // SO_REUSEADDR lets a restart bind 8081 while an earlier socket on that port is still in
        // TIME_WAIT.
        server.setReuseAddr(true);
        // start() binds on the server's own thread, so a port conflict shows up later through
        // onError and onPortInUse, not as an exception here.
        server.start();
        // The send loop starts at once and idles until a client is open.
        loopExecutor = ThreadUtils.createExecutor("wifi-loops");
        loopExecutor.execute(sendLoop);
    }


    /**
     * 停止并关闭：服务器
     */
    public final void stopServer() {
        logWifi("---server stop---");
        logWifi("【WiFi服务器】正在停止WebSocket服务器");
        // The client is closed first, then the server is stopped with a 1000 ms wait for closing
        // handshakes.
        if (client != null) {
            logWifi("【WiFi服务器】关闭客户端连接");
            client.close();
        }
        client = null;
        if (server != null) {
            try {
                logWifi("【WiFi服务器】停止服务器，等待1秒");
                server.stop(1000);
                logWifi("【WiFi服务器】服务器已停止");
            } catch (InterruptedException ex) {
                logError("stopServer Error:" + ex.getLocalizedMessage());
                logError("【WiFi服务器】停止服务器时发生异常: " + ex.getLocalizedMessage());
            }
        }
        // Set to null whether or not stop was interrupted, so isConnected reports false
        // afterwards.
        server = null;
    }

    private PendingRequest setCurrentRequest(PendingRequest request) {
        this.currentRequest = request;
        return request;
    }

    /**
     * 判断是否已连接（服务器与客户端双端就绪）。
     *
     * @return 已连接返回 true，否则 false
     */
    public boolean isConnected() {
        // All three must hold; the ReadyState.OPEN check excludes a client that is still
        // connecting or already closing.
        boolean connected = server != null && client != null && client.getReadyState() == ReadyState.OPEN;

        if (!connected) {
            StringBuilder wifiStatus = new StringBuilder();
            wifiStatus.append("【WiFi连接检查】连接状态检查失败 - ");
            wifiStatus.append("服务器: ").append(server != null).append(", ");
            wifiStatus.append("连接: ").append(client != null).append(", ");
            wifiStatus.append("状态: ").append(client != null ? client.getReadyState() : "null");
            logMessage(wifiStatus.toString());
        }
        return connected;
    }


    /**
     * Holds this object's lock for the whole send, so registering in pendingResponses never
     * interleaves with findResponseByType or removeResponsesById. Returns true once client.send
     * has been called. Returns false when there is no open client, the request is null, there is
     * no current agent or a session value is missing.
     */
    public final boolean sendRequest(PendingRequest pendingRequest) {
        synchronized (this) {
            if (isConnected() && pendingRequest != null) {
                BluetoothLeOperation bluetoothLeOperation = null;
                // Checked before the version test, so even old-protocol sends, which never touch
                // the BLE session, need a current agent.
                if(AgentManager.getInstance().getCurrentAgent() == null){
                    logDebug("【WiFi发送检查】BLE代理为空，跳过发送");
                    return false;
                }
                setCurrentRequest(pendingRequest);
                BleLogger.info(logTag, "portVersion: " + AgentManager.getInstance().getWifiAgent().getProtVersion());

                // 881 设备使用本地维护的序列号
                String currentDeviceName = AgentManager.getInstance().getWifiAgent().getSn();
                // Devices whose serial number starts with "881" take their number from the static
                // sendSeq, not from the BLE operation's counter.
                boolean is881 = currentDeviceName != null && currentDeviceName.length() >= 3 &&
                        currentDeviceName.substring(0, 3).equals("881");

                // Below version 20 the payload goes out as is, with no sequence prefix and no
                // encryption, and is881 plays no part.
                if(AgentManager.getInstance().getWifiAgent().getProtVersion() < 20){
                    logWifi("【WiFi发送】使用旧版本协议发送数据");
                    PacketCallbacks.DataCallback waitingCallback = currentRequest.getCallback();
                    BleLogger.info(logTag, ByteUtils.bytesToHex(currentRequest.getPayload()) + "-checkRequest-"
                            + Arrays.toString(currentRequest.getIds()) + "-response:" + (waitingCallback != null));
                    byte[] normalList = currentRequest.getPayload();
                    // Registered before the request goes out, so a fast reply finds its callback.
                    if (waitingCallback != null) {
                        pendingResponses.add(currentRequest);
                        logMessage("【WiFi发送】添加响应回调到队列，当前队列大小: " + pendingResponses.size());
                    }
                    client.send(normalList);
                    logWifi("【WiFi发送】旧版本数据发送成功，数据长度: " + normalList.length);
                    // Cleared before returning so sendLoop can take the next request.
                    currentRequest = null;
                    return true;
                }
                bluetoothLeOperation = AgentManager.getInstance().getCurrentAgent().getOperation();

                PacketCallbacks.DataCallback waitingCallback = currentRequest.getCallback();
                BleLogger.info(logTag, ByteUtils.bytesToHex(currentRequest.getPayload()) + "-checkRequest-"
                        + Arrays.toString(currentRequest.getIds()) + "-response:" + (waitingCallback != null));
                byte[] payload = currentRequest.getPayload();
                byte[] sessionKey = bluetoothLeOperation.getSessionKey();
                byte[] sessionNonce = bluetoothLeOperation.getSessionNonce();
                byte[] sessionAD = bluetoothLeOperation.getSessionSalt();
                // The BLE counter is written back only after the session check passes, so a
                // skipped send uses no number. If getSendSeq returns 7, the packet carries 8 and
                // the counter becomes 8.
                int dataSendSeq = bluetoothLeOperation.getSendSeq() + 1;
                boolean isReconnecting = bluetoothLeOperation.isReconnecting();
                // The BLE operation's reconnect flag picks the cipher, and onReceivedBytes passes
                // the same flag to aeadDecrypt so both directions match.
                String encryptAlgName = isReconnecting ? "AES-GCM" : "ChaCha20-Poly1305";
                if (sessionKey == null || sessionNonce == null || sessionAD == null) {
                    logError("【WiFi发送检查】加密参数不完整，跳过发送 - Key: " + (sessionKey != null) + ", Nonce: " + (sessionNonce != null) + ", AD: " + (sessionAD != null));
                    currentRequest = null;
                    return false;
                }
                // For 881 devices the BLE counter still advances, even though the value sent is
                // then replaced by the static one.
                bluetoothLeOperation.setSendSeq(dataSendSeq);
                if (is881) {
                    sendSeq++;
                    dataSendSeq = sendSeq;
                }
                // 明文前置4字节发送序列号
                byte[] seqBytes = TntBleCommUtils.getInstance().toBytes4(dataSendSeq);
                // Layout is [4-byte sequence][payload]; a 10-byte payload becomes 14 bytes before
                // encryption.
                byte[] finalSeqData = new byte[payload.length + 4];
                System.arraycopy(payload, 0, finalSeqData, 4, payload.length);
                System.arraycopy(seqBytes, 0, finalSeqData, 0, 4);

                /**
                 * 有对应回调就添加到等待回调队列（发送之前，快速的回复也能找到回调）
                 */
                if (waitingCallback != null) {
                    pendingResponses.add(currentRequest);
                    logMessage("【WiFi发送】添加响应回调到队列，当前队列大小: " + pendingResponses.size());
                }
                // By this point the request is already registered. If encryption or sending fails,
                // it stays in pendingResponses, the exception is rethrown and currentRequest stays
                // set until sendLoop sees it expire.
                try {
                    logWifi("【WiFi发送】开始发送加密数据，序列号: " + dataSendSeq + ", 算法: " + encryptAlgName);
                    byte[] encrypted = isReconnecting ? SecretUtil.gcmEncrypt(finalSeqData, sessionKey,
                            sessionNonce, sessionAD) : SecretUtil.chachaEncrypt(finalSeqData, sessionKey,
                            sessionNonce, sessionAD);
                    client.send(encrypted);
                    logWifi("【WiFi发送】数据发送成功，密文长度: " + encrypted.length);
                } catch (Exception e) {
                    logError("【WiFi发送】发送数据时发生异常: " + e.getMessage());
                    BleLogger.error(logTag, "sendData:error2---" + e.getMessage());
                    throw new RuntimeException(e);
                }
                currentRequest = null;
                return true;
            }
            logDebug("【WiFi发送检查】连接未建立或请求为空，跳过发送");
            return false;
        }
    }


    /**
     * 添加到等待发送队列
     */
    public void enqueueRequest(PendingRequest request) {
        // Does not check the connection, so requests queue while no client is open and go out once
        // one is.
        logWifi("【WiFi发送】添加消息到发送队列，当前队列大小: " + sendQueue.size());
        sendQueue.add(request);
    }

    /**
     * logDebug, logError and logWifi all write to the log file with the tag prefix; logMessage
     * goes through BleLogger.debug instead.
     */
    public final void logDebug(String msg) {
        BleLogger.writeToFile(logTag + ":" + msg);
    }

    /**
     * Walks backwards so removing by index skips no entry, and removes every pending request whose
     * ID list contains messageId. It takes the same lock as sendRequest.
     */
    public synchronized void removeResponsesById(int messageId) {
        if (pendingResponses.size() > 0) {
            for (int i = pendingResponses.size() - 1; i >= 0; i--) {
                int[] messageIds = pendingResponses.get(i).getIds();
                if (containsId(messageIds, messageId)) {
                    pendingResponses.remove(i);
                    BleLogger.info(logTag, "removeResponseBean:" + Arrays.toString(messageIds));
                }
            }
        }
    }

    public final void logError(String msg) {
        BleLogger.writeToFile(logTag + ":" + msg);
    }

    /**
     * Needs a current agent and its BLE operation on both the encrypted and the plaintext path;
     * without them the packet is dropped before any parsing.
     */
    public final void onReceivedBytes(byte[] byteBuffer) {
        if (byteBuffer == null) {
            logDebug("【WiFi接收】收到空数据(byte[]==null)，已忽略");
            return;
        }
        if(AgentManager.getInstance().getCurrentAgent() == null){
            logDebug("【WiFi接收】BLE代理为空，无法获取解密参数，已忽略本次消息。数据长度: " + byteBuffer.length);
            return;
        }
        BluetoothLeOperation bluetoothLeOperation = AgentManager.getInstance().getCurrentAgent().getOperation();
        if (bluetoothLeOperation == null) {
            logDebug("【WiFi接收】BLE操作对象为空，无法获取解密参数，已忽略本次消息。数据长度: " + byteBuffer.length);
            return;
        }
        byte[] sessionKey = bluetoothLeOperation.getSessionKey();
        byte[] sessionNonce = bluetoothLeOperation.getSessionNonce();
        byte[] sessionAD = bluetoothLeOperation.getSessionSalt();

        // The last accepted sequence for non-881 devices, shared with the BLE operation; for 881
        // devices the static recvSeq replaces it.
        int dataRecvSeq = bluetoothLeOperation.getLastRecvSeq();


        boolean isReconnecting = bluetoothLeOperation.isReconnecting();
        String currentDeviceName = AgentManager.getInstance().getWifiAgent() != null ? AgentManager.getInstance()
                .getWifiAgent().getSn() : null;
        boolean is881 = currentDeviceName != null && currentDeviceName.length() >= 3 && currentDeviceName.substring(0
                , 3).equals("881");

        if (is881) {
            dataRecvSeq = recvSeq;
        }
        // Decrypts only when all three session values exist. Otherwise the whole packet is read as
        // plaintext, with no sequence prefix and no replay check.
        if (sessionKey != null && sessionNonce != null && sessionAD != null) {
            try {
                byte[] decrypted = SecretUtil.aeadDecrypt(byteBuffer, sessionKey, sessionNonce, sessionAD, isReconnecting);
                int decryptedLen = decrypted == null ? -1 : decrypted.length;
                // Fewer than 4 bytes cannot hold a sequence number, so such a result is dropped.
                if (decrypted == null || decryptedLen < 4) {
                    logError("【WiFi接收】解密结果为空或长度异常，已忽略。decryptedLen: " + decryptedLen);
                    return;
                }

                // 前4字节为接收序列号
                int recvSeq = (int) TntBleCommUtils.getInstance().readInt32(decrypted, 0);
                // Only a strictly higher number passes, and gaps are allowed: with 5 stored, 6 or
                // 9 pass while 5 or 3 are dropped. The local recvSeq hides the static field, hence
                // the class-qualified write below.
                if (dataRecvSeq >= recvSeq) {
                    logDebug("【WiFi接收】序列号重复或过期，丢弃消息 - 接收序列号: " + dataRecvSeq + ", 消息序列号: " + recvSeq);
                    return;
                }
                // 881 devices keep the accepted number in the static field; other devices store it
                // on the BLE operation.
                if (is881) {
                    WifiSocketOperation.recvSeq = recvSeq;
                } else {
                    bluetoothLeOperation.setLastRecvSeq(recvSeq);
                }
                // Strips the 4-byte sequence, so a 14-byte decrypted block yields a 10-byte
                // payload.
                byte[] data = Arrays.copyOfRange(decrypted, 4, decryptedLen);
                int commandID = BlePackageUtils.readCommandId(data);
                if (commandID != lastMessageType) {
                    logWifi("【WiFi接收】解析序列号: " + recvSeq + ", 当前接收序列号: " + dataRecvSeq);
                    lastMessageType = commandID;
                    logWifi("【WiFi接收】解析消息类型: " + commandID);
                    BleLogger.info(logTag, "RSA-type: " + commandID);
                }
                // A matching pending request takes precedence, so only messages nobody is waiting
                // for reach handleResponse and the SocketCallback events.
                PendingRequest respBean = findResponseByType(commandID);
                if (respBean != null) {
                    // These IDs leave their request registered, so later messages of the same type
                    // reach the same callback; any other match is removed after one delivery.
                    if (commandID == 100 || commandID == 101 || commandID == 11 || commandID == 12 || commandID == 13) {
                        // 这些命令保留在等待列表中
                    } else {
                        synchronized (this) { pendingResponses.remove(respBean); }
                    }
                    PacketCallbacks.DataCallback respBeanCallback = respBean.getCallback();
                    // When getExpectsReply is true the callback runs on a new thread named
                    // "clientResponse"; otherwise it runs on the socket's decoding thread and
                    // holds up further receives until it returns.
                    if (respBean.getExpectsReply()) {
                        byte[] finalData = data;
                        ThreadUtils.runAsyncNamed(() -> respBeanCallback.onData(finalData), "clientResponse");
                    } else {
                        respBeanCallback.onData(data);
                    }
                    return;
                }
                handleResponse(commandID, data);
            } catch (Exception e) {
                logError("【WiFi接收】处理接收消息时发生异常: " + e.getMessage());
                logError("【WiFi接收】处理接收消息异常堆栈: " + Log.getStackTraceString(e));
            }
        } else {
            // Plaintext path: no sequence handling, and callbacks receive the full packet as
            // received.
            int commandID = BlePackageUtils.readCommandId(byteBuffer);
            if (commandID != lastMessageType) {
                lastMessageType = commandID;
                logMessage("【WiFi接收】接收到明文消息，类型: " + commandID + ", 数据长度: " + byteBuffer.length);
            }
            PendingRequest respBean = findResponseByType(commandID);
            // Same routing rules as the decrypted path: pending request first, the same kept IDs,
            // the same threading choice.
            if (respBean != null) {
                if (commandID == 100 || commandID == 101 || commandID == 11 || commandID == 12 || commandID == 13) {
                    // 这些命令保留在等待列表中
                } else {
                    synchronized (this) { pendingResponses.remove(respBean); }
                }
                PacketCallbacks.DataCallback respBeanCallback = respBean.getCallback();
                if (respBean.getExpectsReply()) {
                    ThreadUtils.runAsyncNamed(() -> respBeanCallback.onData(byteBuffer), "clientResponse");
                } else {
                    respBeanCallback.onData(byteBuffer);
                }
                return;
            }
            handleResponse(commandID, byteBuffer);
        }
    }


    /**
     * 处理没有等待回调的消息，每个命令分别解析并回调
     *
     * @param commandID 命令消息ID
     * @param data   消息负载
     */
    private void handleResponse(int commandID, byte[] data) {
        // Each known ID is parsed by its response class. A parse failure is logged and the message
        // dropped; a parsed object is delivered on a new named thread, or discarded when no
        // callback is set.
        switch (commandID) {
            case 0:
                logWifi("--- client UniversalErr ---");
                UniversalErrRsp holder;
                try {
                    holder = new UniversalErrRsp(data);
                } catch (Exception e) {
                    logError("clientUniversalErr pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onUniversalError(holder), "clientUniversalErr");
                }
                break;
            case 21:
                logWifi("--- client requestOTAPackage ---");
                WifiOtaPackageInfoRsp wifiOTAPackageInfo;
                try {
                    wifiOTAPackageInfo = new WifiOtaPackageInfoRsp(data);
                } catch (Exception e) {
                    logError("requestOTAPackage pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onOtaPackageRequest(wifiOTAPackageInfo), "requestOTAPackage");
                }
                break;
            case 22:
                logWifi("--- client OTAStatusSync ---");
                WifiOtaPackageStatusRsp WifiOTAStatus;
                try {
                    WifiOTAStatus = new WifiOtaPackageStatusRsp(data);
                } catch (Exception e) {
                    logError("clientOTAStatus pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onOtaStatus(WifiOTAStatus), "clientOTAStatus");
                }
                break;
            case 5:
                logWifi("--- client Tips ---");
                TipsRsp tips;
                try {
                    tips = new TipsRsp(data);
                } catch (Exception e) {
                    logError("clientTips pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onClientTips(tips), "clientTips");
                }
                break;
            case 3:
                logWifi("--- client Heartbeat Ping ---");
                HeartbeatPing hbPingRsp;
                try {
                    hbPingRsp = new HeartbeatPing(data);
                } catch (Exception e) {
                    logError("heartbeatPing pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onHeartbeatPing(hbPingRsp), "clientHeartbeatPing");
                }
                break;
            case 2:
                logWifi("--- client SayHello ---");
                SayHelloResponse sayHelloResp;
                try {
                    sayHelloResp = new SayHelloResponse(data);
                } catch (Exception e) {
                    logError("clientSayHello pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onSayHello(sayHelloResp), "clientSayHello");
                }
                break;
            case 4:
                logWifi("--- client Wifi Close ---");
                WifiCloseRsp wifiClose;
                try {
                    wifiClose = new WifiCloseRsp(data);
                } catch (Exception e) {
                    logError("WifiCloseRsp pkg Error:" + e.getLocalizedMessage());
                    break;
                }
                if (callback != null) {
                    ThreadUtils.runAsyncNamed(() -> callback.onWifiClosing(wifiClose), "clientWifiClosing");
                }
                break;
            // Unknown IDs skip parsing and pass the raw payload on.
            default:
                // 其他消息整包交给回调处理
                if(callback!= null){
                    ThreadUtils.runAsyncNamed(() -> callback.onOtherMessage(data), "socketOtherMessage");
                }
                return;
        }
    }

    public final void logWifi(String msg) {
        BleLogger.writeToFile(logTag + ":" + msg);
    }

    /**
     * Set this before a client opens, because onOpen resets the sequence counters and reports the
     * connection only when a callback is present.
     */
    public void setCallback(SocketCallback socketCallback) {
        this.callback = socketCallback;
    }

    /**
     * Linear scan over the request's ID list; returns false for an empty array.
     */
    public final boolean containsId(int[] arr, int id) {
        for (int value : arr)
            if (value == id)
                return true;
        return false;
    }

    /**
     * Scans from newest to oldest, returns the most recently added match and removes all older
     * matches for that type. With entries A(5), B(7), C(5), type 5 returns C and removes A. The
     * returned entry stays in the list; the caller decides whether to remove it.
     */
    public final synchronized PendingRequest findResponseByType(int type) {
        PendingRequest pendingRequest = null;
        if (pendingResponses.size() > 0) {
            for (int i = pendingResponses.size() - 1; i >= 0; i--) {
                int[] messageIds = pendingResponses.get(i).getIds();
                if (containsId(messageIds, type)) {
                    if (pendingRequest == null) {
                        pendingRequest = pendingResponses.get(i);
                    } else {
                        pendingResponses.remove(i);
                    }
                }
            }
        }
        return pendingRequest;
    }

    /**
     * Goes through BleLogger.debug rather than the file writer used by the other log methods.
     */
    public final void logMessage(String log) {
        BleLogger.debug(logTag, log);
    }

    /**
     * Shuts the executor down first so sendLoop exits on its next check, clears the queued and
     * pending requests, then closes the client and stops the server.
     */
    public void destroy() {
        logDebug("---destroy---");
        logDebug("【WiFi销毁】开始销毁WebSocket操作对象");
        if (loopExecutor != null && !loopExecutor.isShutdown()) {
            logWifi("【WiFi销毁】关闭发送线程池");
            loopExecutor.shutdown();
        }
        loopExecutor = null;
        logWifi("【WiFi销毁】清空请求队列，当前大小: " + sendQueue.size());
        // sendQueue is a concurrent queue, so it is cleared without the lock, while
        // pendingResponses is cleared under the same lock that sendRequest holds.
        sendQueue.clear();
        logWifi("【WiFi销毁】清空响应队列，当前大小: " + pendingResponses.size());
        synchronized (this) { pendingResponses.clear(); }
        stopServer();
        logDebug("【WiFi销毁】WebSocket操作对象销毁完成");
    }
}
