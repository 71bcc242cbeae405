/*
 * Runs one Bluetooth LE device link: scanning, connecting, MTU negotiation and service discovery,
 * then a serialized queue of GATT requests and the routing of incoming notifications. Callers
 * queue writes and reads through sendData, enqueueWrite or enqueueRead. The background loop
 * started on connection feeds them one at a time through checkRequest, and the GattCallback
 * completion methods finish each one through callBackRequest. Requests that carry a
 * ByteArrayCallback also sit in responseWaitList, where notification handling finds them by
 * command id. For devices with port version 20 or more, RSA-encrypted handshake chunks are
 * reassembled into static ChaCha session material; payloads sent through sendData and
 * writeToDevice then get a 4-byte sequence prefix and are encrypted, and incoming ones are
 * decrypted and must carry a rising sequence. Session, sequence and flutterData state are static,
 * so every instance shares them.
 */
package com.albeto.sdk.proto;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.albeto.sdk.proto.ProtoCallbacks.ByteArrayCallback;
import com.albeto.sdk.proto.ProtoCallbacks.ByteArrayIntCallback;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothLeOperation {
    /**
     * Gap in milliseconds that each non-ack sendData call adds before writeToDevice accepts data
     * again; nextSendTime becomes now plus this value, capped by the window deadline.
     */
    public static final long THROTTLE_MS = 2000L;
    /**
     * Length in milliseconds of a throttle window. nextSendTime is never pushed past the deadline
     * set when a window opens, so a burst of sends delays writeToDevice by at most this long from
     * the window start.
     */
    public static final long THROTTLE_WINDOW_MS = 10000L;
    /**
     * Pause between passes of loopRunnable, both while idle and while a request is in flight and
     * being watched for timeout.
     */
    public static final long LOOP_SLEEP_MS = 30L;
    /**
     * Largest number of bytes toHexPreview renders before it cuts the output and appends an
     * ellipsis.
     */
    public static final int MAX_PREVIEW_LEN = 80;

    public final String logTag = "BluetoothLeOperation";
    /**
     * System default adapter taken in the constructor; null on hardware without Bluetooth, which
     * most methods test first, and cleared by release.
     */
    public BluetoothAdapter bluetoothAdapter;
    public Context context;
    /**
     * Current GATT client, replaced by connect and closed and nulled by resetConnection;
     * isConnected needs it non-null as well as the connected flag.
     */
    public BluetoothGatt gatt;

    /**
     * Callback bound to the current gatt; connect creates a fresh instance for every connection
     * attempt.
     */
    public GattCallback gattCallback;

    /**
     * Receives scan, connection, MTU, RSSI, battery and notification events; setConnectionListener
     * also registers or drops the adapter state receiver with it.
     */
    public ConnectionListener listener = null;

    public BtStateReceiver stateReceiver = null;

    /**
     * Static map shared by all instances; the handshake reads its "userRSAPrivateKey" entry as a
     * String to decrypt the session material.
     */
    public static Map<String, Object> flutterData = new HashMap<>();


    /**
     * ChaCha key, bytes 0 to 32 of the RSA-decrypted handshake result. All three session arrays
     * must be non-null before anything is encrypted or decrypted. Being static, they survive
     * resetConnection; only resetSecurityState clears them.
     */
    public static byte[] SESSION_KEY;
    /**
     * 12-byte nonce, bytes 32 to 44 of the RSA-decrypted handshake result.
     */
    public static byte[] SESSION_NONCE;
    /**
     * 12-byte value from bytes 44 to 56 of the RSA-decrypted handshake result, passed as the third
     * ChaCha parameter.
     */
    public static byte[] SESSION_SALT;

    /**
     * Handshake chunks received so far, deduplicated by content and kept sorted by the unsigned
     * sequence byte at index 3.
     */
    public static List<byte[]> secretPackages = new ArrayList<>();


    public BluetoothLeScanner scanner = null;
    public ScanResultCallback scanCallback = null;
    /**
     * Filters used by the next startScan; the scanner gets a copy, so edits made during a scan
     * only affect the following one.
     */
    public final List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Balanced scan mode, the same for every scan.
     */
    public final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
    /**
     * Int state code fed from three sources: BleState values set in this class, raw newState
     * values from onConnectionStateChange, and adapter states from BtStateReceiver.
     * getStoredConnectionState maps it through BleState.fromValue.
     */
    public int connectionState = BleState.NONE.getValue();
    /**
     * Set by the STATE_CONNECTED callback; cleared by resetConnection and before each status-133
     * reconnect attempt.
     */
    public boolean connected = false;
    /**
     * When true, disconnect neither stores nor reports DISCONNECTING. The next disconnection then
     * only answers the request waiting on id 5, resets the link without a listener state event,
     * and clears this flag.
     */
    public boolean disconnectOnFail = false;
    /**
     * Supplies the BleDevice whose port version picks the encrypted or legacy protocol; it must be
     * set through setDeviceSession before data flows, because writeToDevice and
     * onCharacteristicChanged read it directly.
     */
    public BleDeviceConnection deviceSession;
    /**
     * MTU in bytes. It starts at 255, the size requested on the first connection, and each
     * successful onMtuChanged overwrites it, so later connections request the last agreed size.
     */
    public int gattState = 255;
    /**
     * Tells the first MTU callback of a connection, which starts service discovery, from later
     * ones, which go to the listener.
     */
    public boolean mtuNegotiated = false;

    /**
     * Pending GATT operations, taken one at a time by loopRunnable.
     */
    public final LinkedBlockingQueue<BleOperation> requestQueue = new LinkedBlockingQueue<>();

    /**
     * Earliest time in milliseconds at which writeToDevice accepts data; advanced by sendData for
     * every non-ack command.
     */
    public volatile long nextSendTime = 0;
    /**
     * End of the current throttle window; sendData opens a new window once nextSendTime has
     * passed.
     */
    public volatile long throttleDeadline = 0;


    /**
     * The single GATT operation in flight. checkRequest sets it and callBackRequest clears it, and
     * the loop dispatches nothing new while it is non-null.
     */
    public volatile BleOperation currentRequest;
    /**
     * Runs loopRunnable; created on each STATE_CONNECTED and shut down by resetConnection, which
     * makes the loop return.
     */
    public ExecutorService executor;

    /**
     * Requests with a ByteArrayCallback that wait for replies by notification. A copy-on-write
     * list lets the GATT callback thread search it while callers add to it. Entries outlive their
     * GATT operation until a reply removes them, a later duplicate displaces them, or the
     * connection resets.
     */
    public final CopyOnWriteArrayList<BleOperation> responseWaitList = new CopyOnWriteArrayList<>();

    /**
     * Ack commands are exempt from throttling: packets of at least 3 bytes whose first byte is 1
     * and whose 16-bit command at offset 1 is 50, 51 or 54.
     */
    public final boolean isAckCommand(byte[] data) {
        if (data == null || data.length < 3) return false;
        if (TntBleCommUtils.getInstance().readInt8(data, 0) != 1) return false;
        int cmd = TntBleCommUtils.getInstance().readInt16(data, 1);
        return cmd == 50 || cmd == 51 || cmd == 54;
    }

    /**
     * Consecutive failed GATT operations; any successful completion resets it, and so does each
     * notification outside the handshake.
     */
    public int sendFailCount = 0;
    /**
     * The count must be exceeded, not reached: with 30, the 31st consecutive failure makes
     * callBackRequest drop all pending work and disconnect.
     */
    public int maxSendFailCount = 30;
    /**
     * Sequence byte (index 3) of the latest handshake chunk.
     */
    public static int secretPackageSeq = 0;
    /**
     * Chunk count announced by byte 2 of the latest handshake chunk; assembly starts when the
     * stored chunk count equals it.
     */
    public static int secretPackageTotal = 0;
    /**
     * Outgoing sequence, incremented before each encrypted send, so after resetSecurityState the
     * first encrypted packet carries 2.
     */
    public static int sendSeq = 1;
    /**
     * Highest incoming sequence accepted; -1 lets a first packet with sequence 0 through.
     */
    public static int lastRecvSeq = -1;
    /**
     * Counts status-133 disconnects on this link; resetConnection zeroes it.
     */
    public int reconnectCount = 0;

    /**
     * Reconnect attempts allowed after status 133: attempts 1 through 5 reconnect, and the sixth
     * such disconnect tears the link down.
     */
    public final int MAX_RECONNECT = 5;

    /**
     * Static flag set through setReconnecting, read through isReconnecting and cleared by
     * resetSecurityState.
     */
    public static boolean reconnecting = false;

    /**
     * Worker that keeps at most one GATT operation outstanding. Each pass either idles, takes the
     * next request and dispatches it through checkRequest, or checks the in-flight request for
     * timeout. GATT completion callbacks clear currentRequest, which opens the way for the next
     * request.
     */
    public final Runnable loopRunnable = new Runnable() {
        @SuppressWarnings("all")
        @Override
        public void run() {
            while (true) {
                try {
                    // resetConnection shuts the executor down and nulls it, and this check is the
                    // loop's only exit.
                    if (executor == null || executor.isShutdown()) {
                        return;
                    }
                    // Sleeping instead of blocking on take keeps the shutdown check above running
                    // while nothing can be sent.
                    if (!isConnected() || (requestQueue.isEmpty() && currentRequest == null)) {
                        Thread.sleep(LOOP_SLEEP_MS);
                        continue;
                    }
                    if (currentRequest == null) {
                        // The queue was found non-empty just above, so take normally returns at
                        // once.
                        final BleOperation bleRequestBean = requestQueue.take();
                        // True means a GATT operation was issued; looping back without sleeping
                        // lets the next pass start watching it for timeout.
                        if (checkRequest(bleRequestBean)) {
                            continue;
                        }
                    } else if (currentRequest.isTimedOut()) {
                        // Status -98 marks a timed-out request: callBackRequest counts it as a
                        // failure, reports it to the request's callback and frees the slot for the
                        // next request.
                        callBackRequest(null, -98);
                    }
                    Thread.sleep(LOOP_SLEEP_MS);
                } catch (Exception e) {
                    // Exceptions, including an interrupted sleep, are logged and the loop goes on.
                    BleLogger.error("BluetoothLeOperation", e);
                }
            }
        }
    };

    /**
     * The context is kept for the state receiver, connectGatt and the BLE feature check.
     */
    public BluetoothLeOperation(Context ctx) {
        context = ctx;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Returns the shared static array itself.
     */
    public byte[] getSessionSalt() {
        return SESSION_SALT;
    }

    /**
     * Returns the shared static array itself; null until the handshake completes.
     */
    public byte[] getSessionKey() {
        return SESSION_KEY;
    }

    /**
     * Returns the shared static array itself.
     */
    public byte[] getSessionNonce() {
        return SESSION_NONCE;
    }

    /**
     * False when the hardware has no adapter.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isScannerReady() {
        return bluetoothAdapter != null && scanner != null;
    }


    /**
     * True only when an adapter exists and accepted the request to turn on.
     */
    public boolean enableBluetooth() {
        return bluetoothAdapter != null && bluetoothAdapter.enable();
    }

    @SuppressLint("MissingPermission")
    public boolean disableBluetooth() {
        // Returns true without calling disable when the adapter is already off.
        return bluetoothAdapter != null && (!bluetoothAdapter.isEnabled() || bluetoothAdapter.disable());
    }

    public void setLastRecvSeq(int lastRecvSeq) {
        BluetoothLeOperation.lastRecvSeq = lastRecvSeq;
    }

    public void setSendSeq(int sendSeq) {
        BluetoothLeOperation.sendSeq = sendSeq;
    }


    /**
     * Always 0.
     */
    public int getProtocolVersion() {
        return 0;
    }

    /**
     * Zero or negative counts fall back to 5, not to the initial 30.
     */
    public void setMaxSendFailCount(int count) {
        if (count <= 0) {
            count = 5;
        }
        maxSendFailCount = count;
    }

    public boolean isBleSupported() {
        // Needs both an adapter and the system BLE feature.
        return bluetoothAdapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * While no link state is stored, the adapter's own state is mapped through BleState.fromValue;
     * without an adapter NONE is returned.
     */
    public BleState getConnectionStateEnum() {
        if (connectionState == BleState.NONE.getValue()) {
            return bluetoothAdapter != null ? BleState.fromValue(bluetoothAdapter.getState()) : BleState.NONE;
        }
        return getStoredConnectionState();
    }

    public int getGattStateValue() {
        return gattState;
    }


    /**
     * The order matters. The listener is dropped first so teardown sends no callbacks, and context
     * is cleared last because unregistering the receiver still needs it.
     */
    public void release() {
        logInfo("--- onDestroy ---");
        listener = null;
        resetConnection();
        unregisterStateReceiver();
        bluetoothAdapter = null;
        context = null;
    }

    /**
     * Tears down the link locally. disconnect runs while gatt is still set, and then the client is
     * closed. Session keys, sequences and handshake chunks are static and left alone here;
     * resetSecurityState clears them.
     */
    public void resetConnection() {
        disconnect("reset");
        if (gatt != null) {
            gatt.close();
        }
        if (executor != null) {
            // After shutdown, loopRunnable returns at its next check.
            executor.shutdown();
        }
        sendFailCount = 0;
        reconnectCount = 0;
        executor = null;
        connected = false;
        gatt = null;
        gattCallback = null;
        mtuNegotiated = false;
        requestQueue.clear();
        responseWaitList.clear();
        currentRequest = null;
        // Back to NONE, so getConnectionStateEnum reports the adapter state again.
        connectionState = BleState.NONE.getValue();
    }

    /**
     * Clears handshake and encryption state so the next connection of a port-version-20 device
     * starts in plain form and must handshake again; both sequence counters return to their start
     * values.
     */
    public void resetSecurityState() {
        SessionState.id = "";
        SessionState.index = 0;
        secretPackages.clear();
        secretPackageSeq = 0;
        secretPackageTotal = 0;
        SESSION_KEY = null;
        SESSION_NONCE = null;
        SESSION_SALT = null;
        sendSeq = 1;
        lastRecvSeq = -1;
        reconnecting = false;
    }

    public BleDevice getConnectedDevice() {
        // Null until setDeviceSession is given a session.
        return deviceSession != null ? deviceSession.getBleDevice() : null;
    }

    public BluetoothDevice getBluetoothDevice() {
        // Null while not connected.
        if (!isConnected()) {
            return null;
        }
        return gatt.getDevice();
    }

    public int getLastRecvSeq() {
        return lastRecvSeq;
    }

    public int getSendSeq() {
        return sendSeq;
    }

    public boolean isConnected() {
        return gatt != null && connected;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        BluetoothLeOperation.reconnecting = reconnecting;
    }

    public int getMaxSendFailCount() {
        return maxSendFailCount;
    }

    /**
     * Only starts a disconnect; closing the client and the listener's disconnected event come
     * later from onConnectionStateChange. It returns early when not connected or already
     * DISCONNECTING, so repeated calls do nothing.
     */
    @SuppressLint("MissingPermission")
    public void disconnect(String reason) {
        if (!isConnected()) {
            return;
        }
        if (getStoredConnectionState() == BleState.DISCONNECTING) {
            return;
        }
        // With disconnectOnFail set, DISCONNECTING is neither stored nor reported.
        if (!disconnectOnFail) {
            connectionState = BleState.DISCONNECTING.getValue();
            if (listener != null) {
                listener.onConnectionStateChanged(BleState.DISCONNECTING);
            }
        }
        logInfo("start disconnect");
        logInfo("start disconnect ==>" + reason);
        BleLogger.writeToFile("start disconnect ==>" + reason);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void clearScanFilters() {
        scanFilters.clear();
    }

    /**
     * A non-null listener registers the adapter state receiver, which needs context; null
     * unregisters it.
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
        if (listener != null) {
            registerStateReceiver();
        } else {
            unregisterStateReceiver();
        }
    }

    /**
     * Overwrites any earlier value under the same key; only the key is logged.
     */
    public void setFlutterMapData(String key, Object data) {
        flutterData.put(key, data);
        logInfo("setFlutterMapData: " + key);
    }

    public Object getFlutterData(String key) {
        return flutterData.get(key);
    }

    public void clearFlutterMapData() {
        flutterData.clear();
    }

    /**
     * Null or empty input only clears the current filters.
     */
    public void setScanFilters(List<ScanFilter> scanFilters) {
        this.scanFilters.clear();
        if (scanFilters != null && scanFilters.size() > 0) {
            this.scanFilters.addAll(scanFilters);
        }
    }

    public boolean addScanFilter(ScanFilter filter) {
        return this.scanFilters.add(filter);
    }

    public boolean removeScanFilter(ScanFilter filter) {
        return this.scanFilters.remove(filter);
    }

    /**
     * Returns false when there is no adapter, a scan already runs (scanner is non-null), BLE is
     * unsupported, no scanner is available, or starting throws. Results reach the listener through
     * ScanResultCallback. An empty filter list scans without filtering.
     */
    @SuppressLint("MissingPermission")
    public boolean startScan() {
        if (bluetoothAdapter == null) {
            BleLogger.writeToFile("BlePackageData:  startScanBLE fail:[bluetoothAdapter == null]");
            return false;
        }
        if (scanner != null) {
            BleLogger.writeToFile("BlePackageData:  startScanBLE fail:[bluetoothLeScanner != null]");
            return false;
        }
        if (!isBleSupported()) {
            BleLogger.writeToFile("BlePackageData:  startScanBLE fail:[isNotSupportedBLE]");
            return false;
        }
        try {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                BleLogger.writeToFile("BlePackageData:  startScanBLE fail getBluetoothLeScanner :[bluetoothLeScanner == null]");
                return false;
            }
            scanCallback = new ScanResultCallback();
            if (listener != null) {
                BleLogger.writeToFile("BlePackageData:  startScanBLE check serviceListener != null");
            }

            // The scanner holds this copy, so later changes to scanFilters leave the running scan
            // as it is.
            List<ScanFilter> filters = new ArrayList<>(scanFilters);
            scanner.startScan(filters, scanSettings, scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("startScanBLE error" + e.toString());
            BleLogger.writeToFile("startScanBLE error" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Clears scanner and callback only after stopScan succeeds, and that is what lets startScan
     * run again.
     */
    @SuppressLint("MissingPermission")
    public boolean stopScan() {
        if (scanner == null) {
            logInfo("bluetoothLeScanner == null");
            return false;
        }
        logInfo("stopScanBLE");
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        scanCallback = null;
        scanner = null;
        return true;
    }

    /**
     * Writes straight to the SPP characteristic, outside the queue, so its completion reaches
     * callBackRequest only when a queued request on the same characteristic is in flight. It
     * returns false while the throttle holds, or, on port version 20 or more, while the session is
     * not yet established.
     */
    @SuppressLint("MissingPermission")
    public boolean writeToDevice(byte[] data) {
        if (System.currentTimeMillis() < nextSendTime) {
            return false;
        }
        if (this.getConnectedDevice().getPortVersion() >= 20) {
            if (SESSION_KEY == null || SESSION_NONCE == null || SESSION_SALT == null) {
                return false;
            }
            // Sequence advances before framing, so each encrypted packet has its own number.
            sendSeq++;
            // Frame layout before encryption: 4-byte sequence at offset 0, payload from offset 4;
            // a 10-byte payload becomes 14 bytes.
            byte[] secretData = new byte[data.length + 4];
            byte[] seqByte = TntBleCommUtils.getInstance().toBytes4(sendSeq);
            System.arraycopy(data, 0, secretData, 4, data.length);
            System.arraycopy(seqByte, 0, secretData, 0, 4);
            try {
                secretData = SecretUtil.chachaEncrypt(secretData, SESSION_KEY, SESSION_NONCE, SESSION_SALT);
                BluetoothGattCharacteristic characteristic = findCharacteristic(BleConstants.BleUuid.PRIMARY_SERVER_UUID, BleConstants.BleUuid.SPP_UUID);
                if (characteristic == null) {
                    return false;
                }
                characteristic.setValue(secretData);
                logCharacteristic("CharacteristicWrite", characteristic);
                return gatt.writeCharacteristic(characteristic);
            } catch (Exception e) {
                // Encryption or write exceptions propagate unchecked to the caller.
                throw new RuntimeException(e);
            }
        } else {
            BluetoothGattCharacteristic characteristic = findCharacteristic(BleConstants.BleUuid.PRIMARY_SERVER_UUID, BleConstants.BleUuid.SPP_UUID);
            if (characteristic == null) {
                return false;
            }
            characteristic.setValue(data);
            logCharacteristic("CharacteristicWrite", characteristic);
            return gatt.writeCharacteristic(characteristic);
        }
    }


    /**
     * Any earlier receiver is removed first, so only one receiver is registered at a time.
     */
    public final void registerStateReceiver() {
        unregisterStateReceiver();
        stateReceiver = new BtStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    public final void unregisterStateReceiver() {
        if (stateReceiver != null) {
            try {
                // Exceptions from unregistering, such as for a receiver already unregistered, are
                // swallowed.
                context.unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                // Ignore
            }
            stateReceiver = null;
        }
    }

    /**
     * Nothing happens on an empty mac or when already connected. Any stale client is disconnected
     * and closed first, so every attempt uses a fresh client and callback. autoConnect false makes
     * a direct attempt, and TRANSPORT_LE forces LE.
     */
    @SuppressLint("MissingPermission")
    public void connect(String mac) {
        if (TextUtils.isEmpty(mac)) {
            logError("not connect mac isEmpty");
            return;
        }
        if (isConnected()) {
            logError("wifiConnected,not connect:" + mac);
            return;
        }
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            gatt = null;
        }
        if (gattCallback != null) {
            gattCallback = null;
        }
        // Throws IllegalArgumentException when the address is malformed.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        logInfo("start connect conBtDevice name:" + bluetoothDevice.getName() + " mac:" + bluetoothDevice.getAddress());
        gattCallback = new GattCallback();
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // CONNECTING is reported only on a change; a status-133 reconnect stores CONNECTING first
        // and so does not announce it again.
        if (gatt != null && connectionState != BleState.CONNECTING.getValue()) {
            connectionState = BleState.CONNECTING.getValue();
            if (listener != null) {
                listener.onConnectionStateChanged(BleState.CONNECTING);
            }
        }
    }


    /**
     * True means the request was issued; the agreed size arrives later in onMtuChanged.
     */
    @SuppressLint("MissingPermission")
    public boolean requestMtu(int mtu) {
        BleLogger.writeToFile("requestMtu start " + mtu);
        if (!isConnected()) {
            BleLogger.writeToFile("requestMtu fail isConnected");
            return false;
        }
        boolean requestMtu = gatt.requestMtu(mtu);
        BleLogger.writeToFile("requestMtu result " + requestMtu);
        logInfo("start requestMtu " + mtu + " " + requestMtu);
        return requestMtu;
    }


    /**
     * The value arrives in onReadRemoteRssi and goes to the listener.
     */
    @SuppressLint("MissingPermission")
    public boolean readRemoteRssi() {
        if (!isConnected()) {
            return false;
        }
        logInfo("start readRemoteRssi");
        return gatt.readRemoteRssi();
    }

    /**
     * Results arrive in onServicesDiscovered.
     */
    @SuppressLint("MissingPermission")
    public final boolean discoverServices() {
        logInfo("discoverServices");
        if (!isConnected()) {
            return false;
        }
        logInfo("start discoverServices");
        return gatt.discoverServices();
    }

    public final BleState getStoredConnectionState() {
        return BleState.fromValue(connectionState);
    }

    /**
     * Drops every waiting request whose ids include cmd. Walking backwards keeps unvisited indices
     * valid after each removal, and an exception on one entry is logged without stopping the walk.
     */
    public void removeResponse(int cmd) {
        if (responseWaitList.size() > 0) {
            for (int i = responseWaitList.size() - 1; i >= 0; i--) {
                try {
                    int[] keys = responseWaitList.get(i).getIds();
                    if (containsInt(keys, cmd)) {
                        responseWaitList.remove(i);
                        BleLogger.info(logTag, "removeResponseBean:" + Arrays.toString(keys));
                    }
                } catch (Exception e) {
                    BleLogger.info(logTag, "removeResponseBean Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * For generic replies, command 8 naming the original command, the waiting request must list
     * both 8 and the original command plus 1000; a reply for command 20 matches ids holding 8 and
     * 1020. The newest match, found first from the end, is returned and stays listed, and older
     * matches are removed.
     */
    public final BleOperation findResponseByCmd(int cmd) {
        BleOperation bleRequest = null;
        if (responseWaitList.size() > 0) {
            for (int i = responseWaitList.size() - 1; i >= 0; i--) {
                int[] keys = responseWaitList.get(i).getIds();
                if (containsInt(keys, 8) && containsInt(keys, cmd + 1000)) {
                    ////第一个才算
                    if (bleRequest == null) {
                        bleRequest = responseWaitList.get(i);
                    } else {
                        responseWaitList.remove(i);
                    }
                }
            }
        }
        return bleRequest;
    }

    /**
     * Applies throttling and optional encryption and then only queues; loopRunnable does the write
     * later. Trace: at now=1000 with nextSendTime already past, the deadline becomes 11000 and
     * nextSendTime 3000; a send at 1500 keeps the deadline and moves nextSendTime to 3500; later
     * sends keep pushing it, never past 11000.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public synchronized boolean sendData(int[] cmds, byte[] data, ByteArrayIntCallback byteArrayIntCallback, ByteArrayCallback listener) {
        if (this.getConnectedDevice() == null) {
            BleLogger.error(logTag, "sendData: getConnectedBleDevice is null");
            return false;
        }
        if (!isAckCommand(data)) {
            long now = System.currentTimeMillis();
            if (now >= nextSendTime) {
                // New baseline
                throttleDeadline = now + THROTTLE_WINDOW_MS;
            }
            // Throttle + Throttle window
            long throttleTime = now + THROTTLE_MS;
            nextSendTime = Math.min(throttleTime, throttleDeadline);
        }
        // Port version 20 or more uses the encrypted framing once all three session arrays exist.
        if (this.getConnectedDevice().getPortVersion() >= 20) {
            if (SESSION_KEY != null && SESSION_NONCE != null && SESSION_SALT != null) {
                BleLogger.debug(logTag, "sendData len:" + data.length);
                // Same frame as writeToDevice: 4-byte sequence, then payload; the sequence
                // advances even when encryption then throws.
                sendSeq++;
                int length = data.length + 4;
                byte[] secretData = new byte[length];
                byte[] seqByte = TntBleCommUtils.getInstance().toBytes4(sendSeq);
                System.arraycopy(data, 0, secretData, 4, data.length);
                System.arraycopy(seqByte, 0, secretData, 0, 4);
                BleLogger.debug(logTag, "sendData:1 seq:" + sendSeq + " len:" + length);
                try {
                    secretData = SecretUtil.chachaEncrypt(secretData, SESSION_KEY, SESSION_NONCE, SESSION_SALT);
                    // The encrypted bytes are what the request carries, so checkRequest writes
                    // them unchanged.
                    return enqueueWrite(BleConstants.BleUuid.PRIMARY_SERVER_UUID, BleConstants.BleUuid.SPP_UUID, cmds, secretData, byteArrayIntCallback, listener);
                } catch (Exception e) {
                    BleLogger.error(logTag, "sendData:error2---" + e.getMessage());
                    // Encryption failures propagate unchecked out of the synchronized method.
                    throw new RuntimeException(e);
                }
            }
            // Session keys not ready yet: send plain bytes
            logCommand(data);
            // Handshake traffic goes this way, since no session exists yet.
            return enqueueWrite(BleConstants.BleUuid.PRIMARY_SERVER_UUID, BleConstants.BleUuid.SPP_UUID, cmds, data, byteArrayIntCallback, listener);
        } else {
            // Legacy protocol: send plain bytes
            BleLogger.debug(logTag, "sendData len:" + data.length);
            return enqueueWrite(BleConstants.BleUuid.PRIMARY_SERVER_UUID, BleConstants.BleUuid.SPP_UUID, cmds, data, byteArrayIntCallback, listener);
        }
    }


    /**
     * Skips throttling and encryption; malformed UUID strings make fromString throw
     * IllegalArgumentException.
     */
    public boolean sendDataByUuid(String serviceUUID, int[] cmds, String charUUID, byte[] data, ByteArrayIntCallback byteArrayIntCallback, ByteArrayCallback listener) {
        return enqueueWrite(UUID.fromString(serviceUUID), UUID.fromString(charUUID), cmds, data, byteArrayIntCallback, listener);
    }

    /**
     * A request with a listener also goes on responseWaitList so a later notification can be
     * matched to it by command id. The result is false if either add fails.
     */
    public final boolean enqueueWrite(UUID serviceUUID, UUID charUUID, int[] cmds, byte[] data, ByteArrayIntCallback byteArrayIntCallback, ByteArrayCallback listener) {
        BleOperation bleRequestBean = new BleOperation(BleOperation.OperationType.CharacteristicWrite, cmds, serviceUUID, charUUID, data, byteArrayIntCallback, listener);
        // Start time kept on the request for its timeout check in loopRunnable.
        bleRequestBean.setStartTime(System.currentTimeMillis());
        boolean add = requestQueue.add(bleRequestBean);
        return add && listener != null ? responseWaitList.add(bleRequestBean) : add;
    }


    /**
     * Queues the CCC descriptor write for the SPP_WC characteristic and at once turns on local
     * notification delivery. The descriptor value is staged here and written when the loop reaches
     * the request. False when the characteristic or its descriptor is missing.
     */
    @SuppressLint("MissingPermission")
    public boolean enableNotification(final ByteArrayIntCallback byteArrayIntCallback) {
        final BleOperation bleRequestBean = new BleOperation(BleOperation.OperationType.DescriptorWrite, BleConstants.BleUuid.PRIMARY_SERVER_UUID, BleConstants.BleUuid.SPP_WC_UUID, true, byteArrayIntCallback, null);
        bleRequestBean.setStartTime(System.currentTimeMillis());
        boolean add = requestQueue.add(bleRequestBean);
        BluetoothGattDescriptor descriptor = prepareDescriptor(bleRequestBean.getServiceUuid(), bleRequestBean.getCharacteristicUuid(), true);
        if (descriptor == null) {
            return false;
        }
        return gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true) && add;
    }


    /**
     * Same as enableNotification but for the battery characteristic; enable picks the enable value
     * or DISABLE_NOTIFICATION_VALUE for the staged descriptor and for local delivery.
     */
    @SuppressLint("MissingPermission")
    public boolean enqueueNotify(boolean enable, ByteArrayIntCallback byteArrayIntCallback) {
        final BleOperation bleRequestBean = new BleOperation(BleOperation.OperationType.DescriptorWrite, BleConstants.BleUuid.BATTERY_SERVICE, BleConstants.BleUuid.BATTERY_CHARACTERISTIC, enable, byteArrayIntCallback, null);
        bleRequestBean.setStartTime(System.currentTimeMillis());
        boolean add = requestQueue.add(bleRequestBean);
        BluetoothGattDescriptor descriptor = prepareDescriptor(bleRequestBean.getServiceUuid(), bleRequestBean.getCharacteristicUuid(), enable);
        if (descriptor == null) {
            return false;
        }
        return gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable) && add;
    }

    /**
     * Ids {-1} and no listener, so the request never goes on responseWaitList; the value arrives
     * only through the callback.
     */
    public boolean enqueueDefaultRead(ByteArrayIntCallback byteArrayIntCallback) {
        return enqueueRead(BleConstants.BleUuid.BATTERY_SERVICE, BleConstants.BleUuid.BATTERY_CHARACTERISTIC, new int[]{-1}, byteArrayIntCallback, null);
    }

    /**
     * Logs only command packets: at least 3 bytes, first byte 1, with the 16-bit command at offset
     * 1.
     */
    public final void logCommand(byte[] data) {
        if (data == null || data.length < 3) return;
        if (TntBleCommUtils.getInstance().readInt8(data, 0) != 1) return;
        int cmd = TntBleCommUtils.getInstance().readInt16(data, 1);
        BleLogger.info(logTag, "send-a," + "cmd:" + cmd + " " + toHexPreview(data));
    }

    /**
     * Null gives an empty string; longer arrays are cut to MAX_PREVIEW_LEN bytes before
     * conversion.
     */
    public final String toHexPreview(byte[] data) {
        if (data == null) return "";
        if (data.length <= MAX_PREVIEW_LEN) {
            return ByteUtils.bytesToHex(data);
        }
        return ByteUtils.bytesToHex(Arrays.copyOf(data, MAX_PREVIEW_LEN)) + "...";
    }

    /**
     * Queued like a write but with no data; a listener again puts it on responseWaitList.
     */
    public final boolean enqueueRead(UUID serviceUUID, UUID charUUID, int[] cmds, ByteArrayIntCallback byteArrayIntCallback, ByteArrayCallback listener) {
        BleOperation bleRequestBean = new BleOperation(BleOperation.OperationType.CharacteristicRead, cmds, serviceUUID, charUUID, null, byteArrayIntCallback, listener);
        bleRequestBean.setStartTime(System.currentTimeMillis());
        boolean add = requestQueue.add(bleRequestBean);
        return add && listener != null ? responseWaitList.add(bleRequestBean) : add;
    }


    /**
     * Takes the in-flight slot and issues the request's GATT operation. If the characteristic or
     * descriptor is missing, waiting responses for its ids are removed, it fails with -99 and
     * false is returned. If GATT refuses the call, it also fails with -99 but true is returned.
     * Unknown types free the slot.
     */
    @SuppressLint("MissingPermission")
    public final synchronized boolean checkRequest(BleOperation request) {
        if (!isConnected() || request == null) {
            return false;
        }
        currentRequest = request;
        BleLogger.info(logTag, ByteUtils.bytesToHex(currentRequest.getData()) + "-checkRequest-" + Arrays.toString(currentRequest.getIds()) + "-getRequestType-" + currentRequest.getType());
        switch (request.getType()) {
            case DescriptorWrite: {
                BluetoothGattDescriptor bluetoothGattDescriptor;
                // A request whose isNoResponse is true gets its value recomputed by
                // prepareDescriptor (indication or notification enable) instead of taking it from
                // the request data.
                if (request.isNoResponse()) {
                    bluetoothGattDescriptor = prepareDescriptor(request.getServiceUuid(), request.getCharacteristicUuid(), request.isNoResponse());
                } else {
                    bluetoothGattDescriptor = findDescriptor(request.getServiceUuid(), request.getCharacteristicUuid());
                }
                if (bluetoothGattDescriptor == null) {
                    // Ids may be null for descriptor requests, so the loop is guarded here.
                    if (request.getIds() != null) {
                        for (int i : request.getIds()) {
                            removeResponse(i);
                        }
                    }
                    callBackRequest(null, -99);
                    return false;
                }
                if (!request.isNoResponse()) {
                    bluetoothGattDescriptor.setValue(request.getData());
                }
                logDescriptor("DescriptorWrite", bluetoothGattDescriptor);
                boolean writeResult = gatt.writeDescriptor(bluetoothGattDescriptor);
                if (!writeResult) {
                    // A refused write is completed at once with -99, since no GATT callback will
                    // follow.
                    callBackRequest(null, -99);
                }
                return true;
            }
            case CharacteristicWrite: {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(request.getServiceUuid(), request.getCharacteristicUuid());
                if (bluetoothGattCharacteristic == null) {
                    for (int i : request.getIds()) {
                        removeResponse(i);
                    }
                    callBackRequest(null, -99);
                    return false;
                }

                // Value is set right before writing, so the characteristic holds this request's
                // bytes for the completion callback.
                bluetoothGattCharacteristic.setValue(request.getData());
                logCharacteristic("CharacteristicWrite", bluetoothGattCharacteristic);
                boolean writeResult = gatt.writeCharacteristic(bluetoothGattCharacteristic);
                if (!writeResult) {
                    callBackRequest(null, -99);
                }
                return true;
            }
            case CharacteristicRead: {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = findCharacteristic(request.getServiceUuid(), request.getCharacteristicUuid());
                if (bluetoothGattCharacteristic == null) {
                    for (int i : request.getIds()) {
                        removeResponse(i);
                    }
                    callBackRequest(null, -99);
                    return false;
                }
                logCharacteristic("CharacteristicRead", bluetoothGattCharacteristic);
                // The read value arrives in onCharacteristicRead.
                boolean readResult = gatt.readCharacteristic(bluetoothGattCharacteristic);
                if (!readResult) {
                    callBackRequest(null, -99);
                }
                return true;
            }
            case DescriptorRead: {
                BluetoothGattDescriptor bluetoothGattDescriptor = findDescriptor(request.getServiceUuid(), request.getCharacteristicUuid());
                if (bluetoothGattDescriptor == null) {
                    for (int i : request.getIds()) {
                        removeResponse(i);
                    }
                    callBackRequest(null, -99);
                    return false;
                }
                logDescriptor("DescriptorRead", bluetoothGattDescriptor);
                // The read value arrives in onDescriptorRead.
                boolean readResult = gatt.readDescriptor(bluetoothGattDescriptor);
                if (!readResult) {
                    callBackRequest(null, -99);
                }
                return true;
            }
            default:
                // The slot is freed by hand, since no callback will complete an unknown type.
                currentRequest = null;
                return false;
        }
    }

    /**
     * Any status other than GATT_SUCCESS, including -98 and -99, adds to sendFailCount, and a
     * success resets it. The request's callback then gets the bytes and status. Clearing
     * currentRequest last lets loopRunnable dispatch the next request.
     */
    @SuppressLint("MissingPermission")
    public final void callBackRequest(byte[] bytes, int status) {
        if (currentRequest == null) {
            return;
        }
        ByteArrayIntCallback byteArrayIntCallback = currentRequest.getCallback();
        BleLogger.info(logTag, ByteUtils.bytesToHex(currentRequest.getData()) + "-callBackRequest:" + Arrays.toString(currentRequest.getIds()) + " status:" + status);
        Log.e(logTag, ByteUtils.bytesToHex(currentRequest.getData()) + "-callBackRequest:" + Arrays.toString(currentRequest.getIds()) + " status:" + status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            sendFailCount++;
            BleLogger.info(logTag, "sendFailCount:" + sendFailCount);
            // Past the limit, queued and waiting requests are dropped and the link disconnected;
            // the disconnected callback then calls resetConnection, which zeroes the counter.
            if (sendFailCount > maxSendFailCount) {
                requestQueue.clear();
                responseWaitList.clear();
                if (isConnected()) {
                    gatt.disconnect();
                    if (listener != null) {
                        listener.onSendFailedTooMuch();
                    }
                }
            }
        } else {
            sendFailCount = 0;
        }
        if (byteArrayIntCallback != null) {
            byteArrayIntCallback.onBytesWithIndex(bytes, status);
        }
        currentRequest = null;
    }

    /**
     * Null when there is no client, the service was not discovered, or the characteristic is
     * absent. The local copy keeps gatt from being nulled mid-call by another thread.
     */
    public final BluetoothGattCharacteristic findCharacteristic(UUID serviceUUID, UUID charUUID) {
        BluetoothGatt bluetoothGatt = gatt;
        if (bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(charUUID);
    }

    /**
     * Returns the Client Characteristic Configuration descriptor of the characteristic, or null.
     */
    public final BluetoothGattDescriptor findDescriptor(UUID serviceUUID, UUID charUUID) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUUID, charUUID);
        if (characteristic == null) {
            return null;
        }
        return characteristic.getDescriptor(BleConstants.BleUuid.CLIENT_CHARACTERISTIC_CONFIG);
    }

    /**
     * Checking first skips hex formatting when debug output would be dropped anyway.
     */
    public final void logCharacteristic(String hintInfo, BluetoothGattCharacteristic characteristic) {
        if (BleLogger.debugEnabled && BleLogger.logLevel <= Log.DEBUG) {
            BleLogger.debug(logTag, "" + characteristic.getUuid() + " " + hintInfo + " Arrays_value: " + ByteUtils.bytesToHex(characteristic.getValue()));
        }
    }

    public final void logDescriptor(String hintInfo, BluetoothGattDescriptor descriptor) {
        if (BleLogger.debugEnabled && BleLogger.logLevel <= Log.DEBUG) {
            BleLogger.debug(this.logTag, "" + descriptor.getCharacteristic().getUuid() + "(" + descriptor.getUuid() + ") " + hintInfo + " Arrays_value: " + ByteUtils.bytesToHex(descriptor.getValue()));
        }
    }

    /**
     * Linear scan for an exact match.
     */
    public final boolean containsInt(int[] array, int target) {
        for (int x : array) {
            if (x == target) {
                return true;
            }
        }
        return false;
    }


    /**
     * Scanning from the end, the newest request listing cmd is returned and left in place, and
     * older ones with the same id are removed, so duplicates collapse to the latest.
     */
    public final BleOperation findRequestByCmd(int cmd) {
        BleOperation bleRequestBean = null;
        if (responseWaitList.size() > 0) {
            for (int i = responseWaitList.size() - 1; i >= 0; i--) {
                int[] keys = responseWaitList.get(i).getIds();
                if (containsInt(keys, cmd)) {
                    ////第一个才算
                    if (bleRequestBean == null) {
                        bleRequestBean = responseWaitList.get(i);
                    } else {
                        responseWaitList.remove(i);
                    }
                }
            }
        }
        return bleRequestBean;
    }

    /**
     * Only stages the descriptor value locally; nothing reaches the device until checkRequest
     * writes it. Property bit 32 is PROPERTY_INDICATE, so indication is chosen when the
     * characteristic supports it, otherwise notification.
     */
    @SuppressLint("MissingPermission")
    public final BluetoothGattDescriptor prepareDescriptor(UUID serviceUUID, UUID charUUID, boolean notify) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUUID, charUUID);
        if (characteristic == null) {
            return null;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstants.BleUuid.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return null;
        }
        boolean hasIndication = (characteristic.getProperties() & 32) > 0;
        if (notify) {
            descriptor.setValue(hasIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return descriptor;
        }
        return descriptor;
    }

    public final void logInfo(String msg) {
        BleLogger.info(logTag, msg);
    }

    public final void logError(String msg) {
        BleLogger.warn(logTag, msg);
    }

    public final void logException(String exception) {
        BleLogger.error(logTag, exception);
    }

    /**
     * Must be set before traffic, because sendData, writeToDevice and onCharacteristicChanged take
     * the port version from it.
     */
    public void setDeviceSession(BleDeviceConnection bleDeviceSession) {
        deviceSession = bleDeviceSession;
    }

    public final void logVerbose(String msg) {
        BleLogger.debug(logTag, msg);
    }

    /**
     * Forwards scan results to the listener; they are dropped while no listener is set.
     */
    public class ScanResultCallback extends ScanCallback {

        @SuppressLint("MissingPermission")
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batch results arrive only when the scanner batches them; each one is forwarded
            // singly.
            logInfo("onBatchScanResults: " + Arrays.deepToString(results.toArray()));
            if (listener != null) {
                for (ScanResult result : results) {
                    listener.onScanResult(result);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            logException("onScanFailed. errorCode: " + errorCode);
            BleLogger.writeToFile("BlePackageData:  onScanFailed errorCode:[" + errorCode + "]");
            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (listener != null) {
                listener.onScanResult(result);
            }
        }
    }

    /**
     * Implemented by the caller. Battery and onNotify events are posted through
     * ThreadUtils.runAsyncNamed; the other methods are called directly from the Bluetooth and scan
     * callbacks.
     */
    public interface ConnectionListener {
        void onScanFailed(int errorCode);

        void onRssiRead(int rssi, int status);

        void onScanResult(ScanResult result);

        /**
         * Level is the first byte of the battery characteristic read as unsigned 8-bit.
         */
        void onBatteryLevel(int level);

        void onMtuChanged(int mtu, int status);

        /**
         * The link coming up is not reported by itself; CONNECTED is reported after service
         * discovery succeeds.
         */
        void onConnectionStateChanged(BleState state);

        void onNotify(byte[] data);

        /**
         * Called once consecutive failures pass the limit while connected, after the disconnect
         * has begun.
         */
        void onSendFailedTooMuch();

    }

    /**
     * Adapter on/off broadcasts overwrite connectionState with the adapter state, and the listener
     * gets it mapped through BleState. Turning the adapter off resets the connection, since its
     * GATT client is then dead.
     */
    public class BtStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                connectionState = state;
                BleState bleState = BleState.fromValue(state);
                logInfo("BtStatusReceiver: " + bleState.toString());
                if (listener != null) {
                    listener.onConnectionStateChanged(bleState);
                }
                if (bleState == BleState.OFF) {
                    resetConnection();
                }
            }
        }
    }

    public class GattCallback extends BluetoothGattCallback {

        /**
         * Link-up starts the request loop and MTU negotiation. A disconnect either answers the
         * request waiting on id 5 and resets, or after status 133 reconnects up to MAX_RECONNECT
         * times. Except for early returns, the listener gets the new state.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            BleState bleState = BleState.fromValue(newState);
            logInfo("onConnectionStateChange:" + "errorCode: " + status + " newState: " + bleState + " isConnectFailUseDisConnect:" + disconnectOnFail);
            BleLogger.writeToFile("onConnectionStateChange:" + "errorCode: " + status + " newState: " + bleState + " isConnectFailUseDisConnect:" + disconnectOnFail);

            // Prevent duplicate states
            if (connectionState == newState) {
                // connectionState also holds BleState and adapter values, so this skip happens
                // only when the stored int equals newState.
                return;
            }
            connectionState = newState;
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A new executor for each connection; the loop exits when resetConnection
                    // shuts it down.
                    executor = ThreadUtils.createExecutor("ble-loops");
                    executor.execute(loopRunnable);
                    connected = true;
                    // The first MTU request uses gattState, 255 before any negotiation; if it is
                    // refused, the link is dropped. The return skips the listener, which hears
                    // CONNECTED only after service discovery.
                    if (!requestMtu(gattState)) {
                        disconnect("STATE_CONNECTED");
                    }
                    return;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (disconnectOnFail) {
                        // The request waiting on id 5 is answered with an empty array, which tells
                        // its caller the link is gone.
                        BleOperation bleRequest = findRequestByCmd(5);
                        if (bleRequest != null) {
                            Log.i(logTag, "depair bleRequestBean != null");
                            ByteArrayCallback response = bleRequest.getListener();
                            if (response != null) {
                                Log.i(logTag, "depair response != null");
                                response.onBytes(new byte[]{});
                            }
                        } else {
                            Log.i(logTag, "depair bleRequestBean == null");
                            BleLogger.writeToFile("depair bleRequestBean == null：isConnectFailUseDisConnect");
                        }
                        // The flag is cleared after the reset, and the listener gets no
                        // DISCONNECTED event on this path.
                        resetConnection();
                        disconnectOnFail = false;
                        return;
                    }
                    if (status == 133) {
                        // Counted across attempts because only resetConnection zeroes it, and the
                        // reconnect path skips that.
                        reconnectCount++;
                        logError("reconnectBleCount:" + reconnectCount);
                        if (reconnectCount <= MAX_RECONNECT) {
                            if (BluetoothLeOperation.this.gatt != null) {
                                connectionState = BleState.CONNECTING.getValue();
                                connected = false;
                                mtuNegotiated = false;
                                // connect closes the old client and opens a new one. connected is
                                // cleared first so connect does not refuse, and CONNECTING is
                                // stored first so it is not reported again.
                                connect(BluetoothLeOperation.this.gatt.getDevice().getAddress());
                                return;
                            }
                            logError("bluetoothGatt is null");
                            BleLogger.writeToFile("bleRequestBean == null：133");
                        }
                    } else {
                        // An ordinary disconnect also answers the request waiting on id 5 with an
                        // empty array.
                        BleOperation bleRequest = findRequestByCmd(5);
                        if (bleRequest != null) {
                            Log.i(logTag, "depair bleRequestBean != null");
                            ByteArrayCallback response = bleRequest.getListener();
                            if (response != null) {
                                Log.i(logTag, "depair response != null");
                                response.onBytes(new byte[]{});
                            }
                        } else {
                            Log.i(logTag, "depair bleRequestBean == null");
                            BleLogger.writeToFile("depair bleRequestBean == null");
                        }
                    }
                    // Reached after an ordinary disconnect or once reconnect attempts run out.
                    resetConnection();
                    break;
                default:
                    break;
            }
            if (listener != null) {
                // The raw profile state goes to the listener mapped through BleState.
                listener.onConnectionStateChanged(bleState);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            logInfo("onServicesDiscovered status: " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect("onServicesDiscovered");
                return;
            }
            connectionState = BleState.CONNECTED.getValue();
            if (listener != null) {
                listener.onConnectionStateChanged(BleState.CONNECTED);
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A result counts only for a live, untimed-out request on the same characteristic
            // UUID; any other read result is dropped.
            super.onCharacteristicRead(gatt, characteristic, status);
            logCharacteristic("onCharacteristicRead: " + status, characteristic);
            if (currentRequest == null || currentRequest.isTimedOut() || !Objects.equals(currentRequest.getCharacteristicUuid(), characteristic.getUuid())) {
                return;
            }
            callBackRequest(characteristic.getValue(), status);
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Matched the same way as reads; callBackRequest gets the characteristic's current
            // value.
            super.onCharacteristicWrite(gatt, characteristic, status);
            logCharacteristic("onCharacteristicWrite: " + status, characteristic);
            if (currentRequest == null || currentRequest.isTimedOut() || !Objects.equals(currentRequest.getCharacteristicUuid(), characteristic.getUuid())) {
                return;
            }
            callBackRequest(characteristic.getValue(), status);
        }

        /**
         * Synchronized on the callback, so notifications are processed one at a time. For port
         * version 20 or more, packets go to the handshake until all session arrays exist, and to
         * decryption after that. Older devices use the plain layout.
         */
        @SuppressLint("MissingPermission")
        @Override
        @SuppressWarnings("all")
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (getConnectedDevice().getPortVersion() >= 20) {
                byte[] data = characteristic.getValue();
                //rsa的包执行这里的逻辑
                // 3.将解密chacha的key 保存到本地 后续的指令都需要用chacha的key解密
                if ((SESSION_KEY == null || SESSION_NONCE == null || SESSION_SALT == null) && data != null) {
                    BleLogger.debug(logTag, "RSA-secretData len:" + data.length);
                    // Handshake packets carry a 16-bit type at offset 0, unlike command packets,
                    // which start with a packet-type byte.
                    int cmdType = TntBleCommUtils.getInstance().readInt16(data, 0);
                    switch (cmdType) {
                        case BleConstants.ResponseType.PRE_HANDSHAKE_ACK:
                            // The newest request waiting on this type gets the raw packet.
                            BleOperation privatekeySnd = findRequestByCmd(BleConstants.ResponseType.PRE_HANDSHAKE_ACK);
                            if (privatekeySnd == null) {
                                logError("File Sync Callback is Null");
                                return;
                            }
                            ByteArrayCallback byteArrayCallback = privatekeySnd.getListener();
                            if (byteArrayCallback != null) {
                                byteArrayCallback.onBytes(data);
                            }
                            break;
                        case BleConstants.ResponseType.SESSION_KEY_CHUNK:
                            // Chunk header is 4 bytes: type (2 bytes), total at index 2, sequence
                            // at index 3.
                            if (data.length < 4) {
                                BleLogger.warn(logTag, "RSA-secretData too short: " + data.length);
                                return;
                            }
                            secretPackageTotal = data[2];
                            secretPackageSeq = data[3];
                            // Exact duplicates are dropped so a resent chunk does not inflate the
                            // count that triggers assembly.
                            for (byte[] bytes : secretPackages) {
                                if (Arrays.equals(bytes, data)) {
                                    BleLogger.info(logTag, "RSA-secretData: 已存在该包，跳过添加");
                                    return;
                                }
                            }
                            BluetoothLeOperation.secretPackages.add(data);
                            //按照第4位排序
                            Collections.sort(BluetoothLeOperation.secretPackages, (o1, o2) -> {
                                // Masking with 0xFF sorts sequence bytes above 127 after smaller
                                // ones instead of before them.
                                int seq1 = o1[3] & 0xFF;
                                int seq2 = o2[3] & 0xFF;
                                return Integer.compare(seq1, seq2);
                            });
                            BleLogger.debug(logTag, "secretPackages size:" + secretPackages.size());
                            //判断包是否收齐了
                            if (secretPackages.size() == secretPackageTotal) {
                                //如果收齐了 组装后用RSA的私钥解密
                                int totalLength = 0;
                                // Each chunk gives its bytes after the 4-byte header: three
                                // 100-byte chunks assemble to 288 bytes, copied in sequence order.
                                for (byte[] secretPackage : secretPackages) {
                                    totalLength += secretPackage.length - 4;
                                }
                                byte[] result = new byte[totalLength];
                                int currentPosition = 0;
                                for (int i = 0; i < secretPackages.size(); i++) {
                                    byte[] matrix = secretPackages.get(i);
                                    int dataLength = matrix.length - 4;
                                    System.arraycopy(matrix, 4, result, currentPosition, dataLength);
                                    currentPosition += dataLength;
                                }
                                try {
                                    // Without this entry the function returns, keeping the
                                    // collected chunks, and no keys are set.
                                    String userRSAPrivateKey = (String) getFlutterData("userRSAPrivateKey");
                                    if (userRSAPrivateKey == null) {
                                        BleLogger.warn(logTag, "userRSAPrivateKey is null");
                                        return;
                                    }
                                    byte[] resultBytes = SecretUtil.rsaDecrypt(userRSAPrivateKey, result);
                                    // At least 56 bytes are needed: 32 key, 12 nonce, 12 salt; any
                                    // bytes after that form an encrypted check value.
                                    if (resultBytes == null || resultBytes.length < 56) {
                                        BleLogger.error(logTag, "RSA decrypt result too short, abort handshake");
                                        disconnect("RSA decrypt result too short");
                                        return;
                                    }
                                    // Once all three are set, later notifications take the
                                    // decryption branch below.
                                    SESSION_KEY = Arrays.copyOfRange(resultBytes, 0, 32);
                                    SESSION_NONCE = Arrays.copyOfRange(resultBytes, 32, 44);
                                    SESSION_SALT = Arrays.copyOfRange(resultBytes, 44, 56);
                                    byte[] salt = Arrays.copyOfRange(resultBytes, 56, resultBytes.length);
                                    // The tail is decrypted with the session material it arrived
                                    // with.
                                    salt = SecretUtil.chachaDecrypt(salt, SESSION_KEY, SESSION_NONCE, SESSION_SALT);
                                    String ai = new String(salt, "UTF-8");
                                    // Only a tail that decodes as UTF-8 to this fixed marker
                                    // answers the request waiting on SESSION_KEY_CHUNK; otherwise
                                    // the keys stay set and no one is told.
                                    if (ai.equals("VENDOR.EXAMPLE")) {
                                        BleOperation privatekeySnd2 = findRequestByCmd(BleConstants.ResponseType.SESSION_KEY_CHUNK);
                                        if (privatekeySnd2 == null) {
                                            logError("File Sync Callback is Null");
                                            return;
                                        }
                                        ByteArrayCallback byteArrayCallback2 = privatekeySnd2.getListener();
                                        if (byteArrayCallback2 != null) {
                                            byteArrayCallback2.onBytes(salt);
                                        }
                                    }
                                } catch (Exception e) {
                                    BleLogger.error(logTag, "RSA-decryptWithChaChaPoly1305Separate error: " + e.getMessage());
                                    // Exceptions are rethrown unchecked from the Bluetooth
                                    // callback.
                                    throw new RuntimeException(e);
                                }
                            }
                            break;
                        default:
                            BleLogger.warn(logTag, "RSA-secretData type is not STICK_PREHANDSHAKE_CNF: " + cmdType);
                    }
                } else {
                    // Post-handshake branch; battery values are read without decryption.
                    sendFailCount = 0;
                    // chacha的包执行这里的逻辑
                    if (BleConstants.BleUuid.BATTERY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                        //turn battery notify to listener
                        if (listener != null) {
                            ThreadUtils.runAsyncNamed(() -> {
                                // First byte as unsigned 8-bit, delivered through
                                // ThreadUtils.runAsyncNamed.
                                listener.onBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                            }, "batteryLevelUpdate");
                        }
                    } else if (BleConstants.BleUuid.SPP_WC_UUID.equals(characteristic.getUuid())) {
                        data = characteristic.getValue();
                        // Checked again because this branch also runs for a null value while the
                        // keys are missing.
                        if (SESSION_KEY != null && SESSION_NONCE != null && SESSION_SALT != null) {
                            try {
                                data = SecretUtil.chachaDecrypt(data, SESSION_KEY, SESSION_NONCE, SESSION_SALT);
                                if (data == null || data.length < 4) {
                                    // Chacha20 decryption failed, skip packet
                                    BleLogger.error(logTag, "ChaCha20 decrypt result invalid, skip");
                                    return;
                                }
                                // Replay check: the sequence must be strictly higher than
                                // lastRecvSeq; after 7, a repeated 7 or a late 5 is dropped.
                                int currSeq = (int) TntBleCommUtils.getInstance().readInt32(data, 0);
                                if (lastRecvSeq < currSeq) {
                                    lastRecvSeq = currSeq;
                                } else {
                                    return;
                                }
                                // Stripping the 4-byte sequence leaves the same layout as legacy
                                // packets.
                                data = Arrays.copyOfRange(data, 4, data.length);
                                if (data.length >= 3 && TntBleCommUtils.getInstance().readInt8(data, 0) == 1) {
                                    BleLogger.info(logTag, "recv-cmd:" + "cmd " + TntBleCommUtils.getInstance().readInt16(data, 1) + " " + toHexPreview(data));
                                }
                                // Shared routing by packet type and command.
                                handleCallbackPacket(data);
                            } catch (Exception e) {
                                BleLogger.error(logTag, "RSA-接收到的数据 error: " + e.getMessage());
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }

            } else {
                //兼容旧数据
                sendFailCount = 0;
                // Legacy path: battery values go to the listener as one unsigned byte.
                if (BleConstants.BleUuid.BATTERY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    //turn battery notify to listener
                    if (listener != null) {
                        ThreadUtils.runAsyncNamed(() -> {
                            listener.onBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                        }, "batteryLevelUpdate");
                    }
                } else {
                    byte[] characteristicValue = characteristic.getValue();
                    // Only non-empty SPP_WC values go on to routing.
                    if (!BleConstants.BleUuid.SPP_WC_UUID.equals(characteristic.getUuid()) || characteristicValue == null || characteristicValue.length <= 0) {
                        BleLogger.info(logTag, "characteristic value == null");
                        return;
                    }
                    // The routing below repeats handleCallbackPacket, which the encrypted path
                    // uses, so changes to one must be made in both.
                    int pktType = TntBleCommUtils.getInstance().readInt8(characteristicValue, 0);
                    if (pktType == 1) {
                        BleLogger.info(logTag, "recv-cmd:" + "cmd " + TntBleCommUtils.getInstance().readInt16(characteristicValue, 1) + " " + toHexPreview(characteristicValue));
                    }
                    switch (pktType) {
                        case 1:
                            int cmdId = TntBleCommUtils.getInstance().readInt16(characteristicValue, 1);
                            BleLogger.info(logTag, "cmd type:" + cmdId);
                            // Command 8 is a generic reply naming the original command at offset
                            // 3.
                            if (cmdId == 8) {
                                int returnCmdId = TntBleCommUtils.getInstance().readInt16(characteristicValue, 3);
                                BleOperation bleRequest = findResponseByCmd(returnCmdId);
                                if (bleRequest != null) {
                                    ByteArrayCallback response = bleRequest.getListener();
                                    if (response != null) {
                                        ThreadUtils.runAsyncNamed(() -> response.onBytes(characteristicValue), cmdId + "-onCallback");
                                    }
                                } else if (listener != null) {
                                    ThreadUtils.runAsyncNamed(() -> {
                                        if (listener != null) {
                                            listener.onNotify(characteristicValue);
                                        }
                                    }, "bleNotify");
                                }
                            } else {
                                // Requests for these listed commands stay on responseWaitList for
                                // more replies; all others are removed after their first reply.
                                BleOperation bleRequest = findRequestByCmd(cmdId);
                                if (bleRequest != null) {
                                    if (cmdId != 11 && cmdId != 19 && cmdId != 26 && cmdId != 28 && cmdId != 35 && cmdId != 50 && cmdId != 52 && cmdId != 61 && cmdId != 143) {
                                        responseWaitList.remove(bleRequest);
                                    }
                                    ByteArrayCallback response = bleRequest.getListener();
                                    if (response != null) {
                                        BleLogger.info(logTag, "onCallback: " + cmdId);
                                        // Listed commands run their callback on this notification
                                        // thread, in order; others are posted through
                                        // ThreadUtils.runAsyncNamed.
                                        if (cmdId == 11 || cmdId == 26 || cmdId == 28 || cmdId == 35 || cmdId == 50 || cmdId == 52 || cmdId == 61 || cmdId == 143 || cmdId == 19 || cmdId == 20) {
                                            response.onBytes(characteristicValue);
                                        } else {
                                            ThreadUtils.runAsyncNamed(() -> response.onBytes(characteristicValue), cmdId + "-onCallback");
                                        }
                                    }
                                } else if (listener != null) {
                                    // Packets no request claims go to the listener as
                                    // notifications.
                                    ThreadUtils.runAsyncNamed(() -> {
                                        if (listener != null) {
                                            listener.onNotify(characteristicValue);
                                        }
                                    }, "bleNotify");
                                }
                            }
                            break;
                        case 2:
                            // Packet type 2 goes synchronously to the request waiting on id 29.
                            BleOperation byteArrayCallbackRequest = findRequestByCmd(29);
                            if (byteArrayCallbackRequest != null) {
                                ByteArrayCallback listener = byteArrayCallbackRequest.getListener();
                                if (listener != null) {
                                    listener.onBytes(characteristicValue);
                                }
                            } else {
                                logError("File Sync Callback is Null");
                            }
                            break;
                        case 4:
                            // Packet type 4 goes to the request waiting on id 101.
                            BleOperation bleRequest = findRequestByCmd(101);
                            if (bleRequest != null) {
                                ByteArrayCallback listener = bleRequest.getListener();
                                if (listener != null) {
                                    listener.onBytes(characteristicValue);
                                }
                            } else {
                                logError("Ble Rate Test Callback is Null");
                            }
                            break;
                        case 5:
                            // Packet type 5 goes to the request waiting on id 143; other types are
                            // ignored.
                            BleOperation bleRequest2 = findRequestByCmd(143);
                            if (bleRequest2 != null) {
                                ByteArrayCallback listener = bleRequest2.getListener();
                                if (listener != null) {
                                    listener.onBytes(characteristicValue);
                                }
                            } else {
                                logError("Log PKG Test Callback is Null");
                            }
                    }
                }

            }
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Matched by the descriptor's owning characteristic, the same UUID a descriptor
            // request stores.
            super.onDescriptorRead(gatt, descriptor, status);
            logDescriptor("onDescriptorRead: " + status, descriptor);
            if (currentRequest == null || currentRequest.isTimedOut() || !Objects.equals(currentRequest.getCharacteristicUuid(), descriptor.getCharacteristic().getUuid())) {
                return;
            }
            callBackRequest(descriptor.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completes the in-flight descriptor write queued by enableNotification or
            // enqueueNotify.
            super.onDescriptorWrite(gatt, descriptor, status);
            logDescriptor("onDescriptorWrite: " + status, descriptor);
            if (currentRequest == null || currentRequest.isTimedOut() || !Objects.equals(currentRequest.getCharacteristicUuid(), descriptor.getCharacteristic().getUuid())) {
                return;
            }
            callBackRequest(descriptor.getValue(), status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Logged only; reliable writes are never started in this class.
            super.onReliableWriteCompleted(gatt, status);
            logInfo("onReliableWriteCompleted: " + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Forwarded whatever the status; the listener checks it.
            super.onReadRemoteRssi(gatt, rssi, status);
            logInfo("onReadRemoteRssi: " + rssi + " status: " + status);
            if (listener != null) {
                listener.onRssiRead(rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A successful result updates gattState for later connections. The first callback of a
            // connection, success or not, starts service discovery, and if discovery cannot start,
            // the link is dropped. Later callbacks go to the listener.
            super.onMtuChanged(gatt, mtu, status);
            logInfo(mtu + " status: " + status + mtuNegotiated);
            BleLogger.writeToFile(mtu + " status: " + status + mtuNegotiated);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattState = mtu;
            }
            if (!mtuNegotiated) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Only an empty line is written to the log file on a failed first negotiation.
                    BleLogger.writeToFile("");
                }
                mtuNegotiated = true;
                if (!discoverServices()) {
                    disconnect("");
                }
            } else if (listener != null) {
                listener.onMtuChanged(mtu, status);
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // Logged only.
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            logInfo("" + txPhy + rxPhy + " status:" + status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // Logged only.
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            logInfo("" + txPhy + rxPhy + " status:" + status);
        }

        /**
         * Routes a decrypted packet by its first byte. Type 1 is a command with its 16-bit id at
         * offset 1, matched to a waiting request or else sent to the listener as a notification.
         * Types 2, 4 and 5 go to requests waiting on ids 29, 101 and 143. Other types are dropped
         * without a log.
         */
        public void handleCallbackPacket(byte[] characteristicValue) {
            if (characteristicValue == null || characteristicValue.length <= 0) {
                BleLogger.info(logTag, "characteristic value == null");
                return;
            }
            int pktType = TntBleCommUtils.getInstance().readInt8(characteristicValue, 0);
            switch (pktType) {
                case 1:
                    int cmdType = TntBleCommUtils.getInstance().readInt16(characteristicValue, 1);
                    BleLogger.info(logTag, "cmd_type:" + cmdType);
                    // Command 8 is a generic reply; the original command at offset 3 is matched
                    // through findResponseByCmd.
                    if (cmdType == 8) {
                        int returnCmdType = TntBleCommUtils.getInstance().readInt16(characteristicValue, 3);
                        BleOperation bleRequest = findResponseByCmd(returnCmdType);
                        if (bleRequest != null) {
                            ByteArrayCallback response = bleRequest.getListener();
                            if (response != null) {
                                // Posted through ThreadUtils.runAsyncNamed; the request stays
                                // listed.
                                ThreadUtils.runAsyncNamed(() -> response.onBytes(characteristicValue), cmdType + "-onCallback");
                            }
                        } else if (listener != null) {
                            ThreadUtils.runAsyncNamed(() -> {
                                if (listener != null) {
                                    listener.onNotify(characteristicValue);
                                }
                            }, "bleNotify");
                        }
                    } else {
                        // Other commands match requests listing the command id itself.
                        BleOperation bleRequest = findRequestByCmd(cmdType);
                        if (bleRequest != null) {
                            // Requests for these commands stay listed for further replies; any
                            // other is removed after this reply.
                            if (cmdType != 11 && cmdType != 19 && cmdType != 26 && cmdType != 28 && cmdType != 35 && cmdType != 50 && cmdType != 52 && cmdType != 61 && cmdType != 143) {
                                responseWaitList.remove(bleRequest);
                            }
                            ByteArrayCallback response = bleRequest.getListener();
                            if (response != null) {
                                BleLogger.info(logTag, "onCallback: " + cmdType);
                                // These commands, 20 included, get their callback on this thread
                                // so consecutive replies stay in order; the rest are posted.
                                if (cmdType == 11 || cmdType == 26 || cmdType == 28 || cmdType == 35 || cmdType == 50 || cmdType == 52 || cmdType == 61 || cmdType == 143 || cmdType == 19 || cmdType == 20) {
                                    response.onBytes(characteristicValue);
                                } else {
                                    ThreadUtils.runAsyncNamed(() -> response.onBytes(characteristicValue), cmdType + "-onCallback");
                                }
                            }
                        } else if (listener != null) {
                            // Unclaimed command packets reach the listener as notifications.
                            ThreadUtils.runAsyncNamed(() -> {
                                if (listener != null) {
                                    listener.onNotify(characteristicValue);
                                }
                            }, "bleNotify");
                        }
                    }
                    break;
                case 2:
                    // Called synchronously; the request stays listed for the next packet of this
                    // type.
                    BleOperation byteArrayCallbackRequest = findRequestByCmd(29);
                    if (byteArrayCallbackRequest != null) {
                        ByteArrayCallback listener = byteArrayCallbackRequest.getListener();
                        if (listener != null) {
                            listener.onBytes(characteristicValue);
                        }
                    } else {
                        logError("File Sync Callback is Null");
                    }
                    break;
                case 4:
                    // Requests on id 101 stay listed, so each type-4 packet reaches the same
                    // callback.
                    BleOperation bleRequest = findRequestByCmd(101);
                    if (bleRequest != null) {
                        ByteArrayCallback listener = bleRequest.getListener();
                        if (listener != null) {
                            listener.onBytes(characteristicValue);
                        }
                    } else {
                        logError("Ble Rate Test Callback is Null");
                    }
                    break;
                case 5:
                    // Type-5 packets reach the newest request waiting on id 143 synchronously.
                    BleOperation bleRequest2 = findRequestByCmd(143);
                    if (bleRequest2 != null) {
                        ByteArrayCallback listener = bleRequest2.getListener();
                        if (listener != null) {
                            listener.onBytes(characteristicValue);
                        }
                    } else {
                        logError("Log PKG Callback is Null");
                    }
                    break;
            }
        }
    }
}
