/*
 * Wraps the BLE agent from AgentManager in one process-wide object that scans for devices,
 * connects to a device by serial number and pulls recorded data from it. Listener events from the
 * agent update the shared flags connected, syncing and the recording session fields, and they
 * invoke the public callback properties. connectDevice answers its callback through
 * pendingConnect, from either the CONNECTED event or a timeout on the main-thread handler. Live
 * sync needs a known recording session, which comes from a record-start event, a status response
 * or a status query, before syncFile streams data into onData. stopRealTimeFileSync and the
 * DISCONNECTED event both clear the sync state.
 */
package sdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.AnglesRsp
import com.albeto.sdk.proto.AppFotaPushRsp
import com.albeto.sdk.proto.BleDeviceApi
import com.albeto.sdk.proto.BleEventListener
import com.albeto.sdk.proto.BleState
import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.GetStateRsp
import com.albeto.sdk.proto.GetThirdVersionRsp
import com.albeto.sdk.proto.ProtocolConstants.BleScanError
import com.albeto.sdk.proto.ProtocolConstants.DeviceState
import com.albeto.sdk.proto.ProtocolConstants.HandshakeError
import com.albeto.sdk.proto.RecordPauseRsp
import com.albeto.sdk.proto.RecordResumeRsp
import com.albeto.sdk.proto.RecordStartRsp
import com.albeto.sdk.proto.RecordStopRsp
import com.albeto.sdk.proto.StatusRsp
import com.albeto.sdk.proto.StopSyncDeviceLogFileRsp
import com.albeto.sdk.proto.StorageRsp
import com.albeto.sdk.proto.StreamBuffer
import com.albeto.sdk.proto.StreamCallbacks.FinishCallback
import com.albeto.sdk.proto.SyncDeviceLogFileEndRsp
import com.albeto.sdk.proto.SyncFileHeadRsp
import com.albeto.sdk.proto.SyncFileTailRsp
import com.albeto.sdk.proto.SyncRecFileStopRsp
import com.albeto.sdk.proto.VoiceDataListener
import com.torsatec.penblesdk.entity.BleDevice
import sdk.permission.PermissionManager

/**
 * Built only through getInstance, which passes the application context and the agent singleton;
 * the constructor reads the agent's current BLE API once and registers its listener.
 */
class BluetoothManager(
    context: Context,
    tntAgent: AgentManager
) {
    companion object {
        private const val TAG = "BluetoothManager"


        /**
         * Volatile so a thread that reads it outside the lock sees a fully built instance.
         */
        @Volatile
        private var INSTANCE: BluetoothManager? = null

        /**
         * Returns null when AgentManager has no instance, before any lock is taken. Otherwise
         * double-checked locking builds at most one manager. The first caller's context is the one
         * kept, so later contexts are ignored.
         */
        fun getInstance(context: Context): BluetoothManager? {
            val agent = AgentManager.getInstance() ?: return null

            // The first null check skips the lock once an instance exists. The second check inside
            // synchronized stops two racing threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BluetoothManager(
                    context.applicationContext,
                    agent
                ).also { INSTANCE = it }
            }
        }
    }

    private val agent: AgentManager = tntAgent
    /**
     * Null on hardware without Bluetooth. isBluetoothAvailable and startScan check for that, and
     * the scan receiver then cannot map addresses to devices.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set once in setupBleAgentListener and never refreshed. While it is null, every bleApi?. call
     * below is skipped without a word.
     */
    private var bleApi: BleDeviceApi? = null


    /**
     * Bound to the main looper, so the connect timeout and the scan auto-stop run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val permissionManager = PermissionManager(context)
    

    
    // Callback interfaces for UI integration

    var onBatteryUpdate: ((Int) -> Unit)? = null


    // Track real-time recording session state
    private var recordingSessionId: Long = -1L
    /**
     * Readable by callers but written only here. It is set when a live sync starts and cleared on
     * tail, stop, disconnect or a start error.
     */
    var currentSyncSessionId: Long? = null
        private set
    /**
     * Offset handed to syncFile as the live sync start. It is 0 when the session was learned from
     * a status query or response, and it is the device's start value when learned from a
     * record-start event.
     */
    private var recordingStartOffset: Long = 0L
    /**
     * Guards startScan and stopScan so each runs its agent call only on a real state change.
     */
    private var scanning = false
    private var connected = false
    private var syncing = false

    // Log tracking variables for progress updates
    private var lastLogTime = 0L
    /**
     * Stream offset at the last progress log. It is compared with each new start value so that a
     * log line appears only once data has moved forward.
     */
    private var lastLogBytes = 0L
    /**
     * Minimum gap between two progress log lines, in milliseconds.
     */
    private val logIntervalMs = 2000L // Log every 2 seconds

    init {
        adapter?.bluetoothLeScanner

        // Must run in init: it fills bleApi, which every method below depends on, and it registers
        // the listener that drives the connected and recording state.
        setupBleAgentListener()
    }

    /**
     * True only when an adapter exists and is switched on at the moment of the call.
     */
    fun isBluetoothAvailable(): Boolean {
        return adapter != null && adapter.isEnabled
    }
    
    fun isDeviceConnected(): Boolean {
        return connected
    }

    fun isSyncInProgress(): Boolean {
        return syncing
    }

    var onConnectionStateChange: ((Boolean, String?) -> Unit)? = null

    /** The callback of the running connectDevice, answered once: on CONNECTED or at its timeout. */
    private var pendingConnect: ((Boolean, String?) -> Unit)? = null

    /** Stops the scan when its duration is up; a new scan posts it afresh. */
    private val autoStopScan = Runnable { stopScan() }

    /**
     * Connect to device
     */
    fun connectDevice(serialNumber: String, token: String, callback: (Boolean, String?) -> Unit) {
        // Rejects a second connect while one device is connected. A connect that is still pending
        // is not blocked here, but it is overwritten in pendingConnect below.
        if (connected) {
            callback(false, "Already connected to a device")
            return
        }

        Log.i(TAG, "Connecting to device: $serialNumber")
        
        // Any running scan is stopped first, which also clears the scanning flag before binding.
        if (scanning) {
            stopScan()
        }

        try {

            // Only the serial number carries real data. The other fields are filled with blanks
            // and zeros to satisfy the constructor.
            val bleDevice = BleDevice(
                "Unknown",
                "",
                0,
                0,
                0L,
                "",
                0,
                serialNumber,
                0,
                0
            )
            
            // Stored before bindDevice is called, so a CONNECTED event raised during the call can
            // still find and answer it.
            pendingConnect = callback
            // When bleApi is null no bind happens, and the caller learns of it only from the
            // timeout below after 10 s.
            bleApi?.bindDevice(
                bleDevice,
                token,
                null, 
                null, 
                10000L, 
                30000L, 
                false 
            )

            // After 10 s the callback fires if no CONNECTED event has answered it. This can follow
            // a failure already reported by bleConnectFail.
            handler.postDelayed({
                // The identity check means that a newer connectDevice, which has replaced
                // pendingConnect, is not answered by an older call's timer.
                if (pendingConnect === callback) {
                    pendingConnect = null
                    callback(false, "Connection timeout")
                }
            }, 10000L)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error connecting to device", e)
            // Cleared so that a later CONNECTED event or the timer does not answer a callback that
            // has already received this error.
            pendingConnect = null
            callback(false, e.message ?: "Unknown connection error")
        }
    }
    
    /**
     * Disconnect from device
     */
    fun disconnectDevice() {
        // Does nothing when no connection is recorded, so calling it twice is harmless.
        if (!connected) return
        
        Log.i(TAG, "Disconnecting device")
        
        try {
            // Stop any ongoing sync
            stopRealTimeFileSync()
            
            // Release BLE resources
            bleApi?.release()
            
            // Set here, without waiting for a DISCONNECTED event, so isDeviceConnected turns false
            // as soon as release returns.
            connected = false
            
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting device", e)
        }
    }
    
    /**
     * Get device state information
     */
    fun getDeviceState(callback: (GetStateRsp?) -> Unit) {
        // Answers null at once when disconnected. The same null may also reach the callback
        // through the response path.
        if (!connected) {
            callback(null)
            return
        }
        
        // The first callback only logs whether the request was sent. The caller's callback is
        // answered by the second one, with the device's GetStateRsp.
        bleApi?.fetchStatus(object : Callbacks.BoolCallback {
            override fun onCallback(result: Boolean) {
                Log.i(TAG, "GetState request: $result")
            }
        }, object : Callbacks.ResponseCallback<GetStateRsp> {
            override fun onCallback(response: GetStateRsp?) {
                callback(response)
            }
        })
    }
    
    /**
     * Reconnect to a previously connected device
     */
    fun reconnectDevice(serialNumber: String, callback: (Boolean) -> Unit) {
        Log.i(TAG, "Attempting to reconnect device: $serialNumber")
        
        // If already connected, return success
        if (connected) {
            Log.i(TAG, "Device already connected")
            // Answers true without checking the serial number, so a connection to a different
            // device also counts as success.
            callback(true)
            return
        }
        
        // Connect to the device using the serial number as token
        connectDevice(serialNumber, serialNumber) { success, _ -> callback(success) }
    }

    /**
     * Set up BLE agent listener to handle connection events
     */
    private fun setupBleAgentListener() {
        try {
            // Read once from the agent. When it is null, no listener is registered and the manager
            // receives no scan, connection or recording events.
            bleApi = agent.getCurrentAgent()
            
            if (bleApi != null) {
                val listener = object : BleEventListener {
                    override fun scanBleDeviceReceiver(device: BleDevice) {

                        // Maps the scan hit to a platform device by MAC address. With no adapter
                        // this throws inside the listener, and onScanResult is not called.
                        onScanResult?.invoke(
                            adapter?.getRemoteDevice(device.macAddress)
                                ?: throw IllegalStateException("Cannot convert BleDevice to BluetoothDevice")
                        )
                    }
                    
                    override fun scanFail(reason: BleScanError) {
                        Log.e(TAG, "Scan failed: $reason")
                    }
                    
                    // Reports the failure through onConnectionStateChange but leaves
                    // pendingConnect in place, so the connect callback is still answered by its
                    // timeout.
                    override fun bleConnectFail(sn: String?, reason: HandshakeError) {
                        Log.e(TAG, "BLE connection failed: $reason")
                        connected = false
                        onConnectionStateChange?.invoke(false, reason.name)
                    }
                    
                    override fun btStatusChange(sn: String?, status: BleState) {
                        Log.i(TAG, "Bluetooth status changed: $status")
                        when (status) {
                            BleState.CONNECTED -> {
                                connected = true
                                onConnectionStateChange?.invoke(true, null)
                                // also clears pendingConnect before invoke runs, so the timeout's
                                // identity check fails afterwards and the callback is answered
                                // once.
                                pendingConnect?.also { pendingConnect = null }?.invoke(true, null)
                            }
                            BleState.DISCONNECTED -> {
                                // A disconnect also ends any live sync locally, without sending
                                // stopSyncFile, because the device link is gone.
                                connected = false
                                // Clear real-time sync state when disconnected
                                currentSyncSessionId = null
                                syncing = false
                                onConnectionStateChange?.invoke(false, null)
                            }
                            else -> {}
                        }
                    }
                    
                    override fun handshakeWaitSure(sn: String?, state: Long) {
                        Log.i(TAG, "Handshake wait sure")
                    }
                    
                    override fun batteryLevelUpdate(sn: String?, level: Int) {
                        onBatteryUpdate?.invoke(level)
                    }

                    override fun rssiChange(sn: String?, rssi: Int) {}
                    override fun chargingStatusChange(sn: String?, charging: Boolean) {}

                    override fun mtuChange(sn: String?, mtu: Int, advised: Boolean) {}
                    override fun deviceStatusDetailed(sn: String?, rawStatus: ByteArray) {}
                    override fun deviceStatusRsp(sn: String?, bean: GetStateRsp) {
                        Log.i(TAG, "Device status response: stateCode=${bean.state}, state=${bean.deviceMode}, sessionId=${bean.sessionId}")
                        // A session counts only when the device reports RECORDING with a positive
                        // session id. It is skipped while a sync runs, or when the id already
                        // matches, so repeated status responses do not fire onRecordingStateChange
                        // again.
                        val isRecording = bean.deviceMode == DeviceState.RECORDING
                        val sessionId = bean.sessionId
                        
                        // Check if recording already started when connecting the device
                        if (isRecording && sessionId > 0 && !syncing && recordingSessionId != sessionId) {
                            Log.i(TAG, "Detected device is recording (record first then connect scenario): sessionId=$sessionId")
                            
                            // Set recording session ID, but don't automatically start sync
                            recordingSessionId = sessionId
                            // Starts from offset 0 because a status response carries no start
                            // position, unlike the record-start event.
                            recordingStartOffset = 0L
                            Log.i(TAG, "Record first then connect: preparing to start real-time sync (sessionId=$sessionId)")
                            
                            // Set recording state through callback
                            onRecordingStateChange?.invoke(true, sessionId)
                        }
                    }
                    override fun motorStatus(sn: String?, state: Int) {}
                    override fun deviceOpStorageRsp(sn: String?, bean: StorageRsp) {}
                    override fun sendMoreFailDisconnect(sn: String?) {}
                    override fun deviceNewFeature(value: ByteArray) {}
                    override fun deviceOpRecordPause(sn: String?, bean: RecordPauseRsp) {}
                    override fun stickAngles(sn: String?, bean: AnglesRsp) {}
                    override fun deviceOpRecordResume(sn: String?, bean: RecordResumeRsp) {}
                    override fun deviceOpRecordStart(sn: String?, bean: RecordStartRsp) {
                        Log.i(TAG, "Device started recording: sessionId=${bean.sessionId}, start=${bean.start}, status=${bean.status}")
                        
                        // Set recording state through callback
                        onRecordingStateChange?.invoke(true, bean.sessionId)
                        
                        // onRecordingStateChange above fires for any status. Session info is saved
                        // only for status 0 or 4, so other values leave startRealTimeFileSync to
                        // query the device itself.
                        if (bean.status == 0 || bean.status == 4) {
                            // Save recording start information but don't automatically start sync
                            recordingSessionId = bean.sessionId
                            recordingStartOffset = bean.start
                            Log.i(TAG, "Recording start info saved: sessionId=${bean.sessionId}, startOffset=${bean.start}")
                        }
                    }
                    override fun deviceOpRecordStop(sn: String?, bean: RecordStopRsp) {
                        Log.i(TAG, "Device stopped recording: sessionId=${bean.sessionId}")
                        
                        // Set recording state through callback
                        onRecordingStateChange?.invoke(false, bean.sessionId)
                        
                        // Clear recording session ID if matches the stopped session
                        if (recordingSessionId == bean.sessionId) {
                            // Reset to the -1 sentinel only when the stopped session is the
                            // tracked one, so a stop for an older session keeps the newer one.
                            recordingSessionId = -1L
                            recordingStartOffset = 0L
                        }
                        
                        // Also stop file sync if it belongs to the stopped session
                        if (currentSyncSessionId == bean.sessionId) {
                            // Sends the device stop and clears the sync flags and progress
                            // tracking; stopRealTimeFileSync returns at once if no sync is
                            // running.
                            stopRealTimeFileSync()
                        }
                    }
                    override fun deviceSwitchWifiMode(sn: String?, bean: StatusRsp) {}


                    override fun deviceWifiSyncStartRsp(sn: String?, state: Int) {}
                    override fun deviceLogSyncData(sn: String?, time: Int, key: Int, progress: Long, data: ByteArray) {}
                    override fun deviceLogSyncStop(sn: String?, bean: StopSyncDeviceLogFileRsp) {}
                    override fun deviceFotaThirdVersion(sn: String?, bean: GetThirdVersionRsp) {}
                    override fun deviceFotaResult(sn: String?, bean: AppFotaPushRsp) {}
                    override fun deviceLogSyncEnd(sn: String?, bean: SyncDeviceLogFileEndRsp) {}
                }
                
                AgentManager.getInstance().addListener(listener)
            }
            
            Log.i(TAG, "BLE Agent initialized successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize BLE Agent", e)
        }
    }
    
    /**
     * Callback function for recording state changes
     */
    var onRecordingStateChange: ((Boolean, Long) -> Unit)? = null
    
    /**
     * Start real-time file sync for current recording session
     */
    fun startRealTimeFileSync(
        sessionId: Long,
        onData: (data: ByteArray, offset: Long) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Errors are reported through onError and never thrown. The three guards run in order:
        // connection, an existing sync, then the session match.
        if (!connected) {
            onError("Device not connected")
            return
        }
        
        // Only one live sync at a time. A second call fails even when it asks for the same
        // session.
        if (syncing) {
            onError("Already syncing another session")
            return
        }
        
        // Check if we have recording info for this session
        if (recordingSessionId != sessionId) {
            // If recordingSessionId doesn't match, try to query device status to get recording info
            Log.i(TAG, "Current recording session ID mismatch, trying to set recording info: currentSessionId=$recordingSessionId, requestSessionId=$sessionId")
            
            // Query device status to confirm recording session
            bleApi?.fetchStatus(object : Callbacks.BoolCallback {
                override fun onCallback(result: Boolean) {
                    Log.i(TAG, "Query device status request: $result")
                }
            }, object : Callbacks.ResponseCallback<GetStateRsp> {
                // On a confirmed match the method calls itself again. recordingSessionId now
                // equals sessionId, so the second pass skips this query and starts the sync from
                // offset 0. Any other reply, including null, ends in onError.
                override fun onCallback(response: GetStateRsp?) {
                    if (response != null && response.deviceMode == DeviceState.RECORDING && response.sessionId == sessionId) {
                        Log.i(TAG, "Confirmed device is recording, setting recording info: sessionId=$sessionId")
                        recordingSessionId = sessionId
                        recordingStartOffset = 0L
                        // Try starting file sync again
                        startRealTimeFileSync(sessionId, onData, onComplete, onError)
                    } else {
                        onError("No recording info for session: $sessionId")
                    }
                }
            }) ?: onError("BLE agent not available")
            // The elvis above runs onError when the safe call yields null, as it does with bleApi
            // null. Either way this call returns now, and the outcome arrives later through the
            // callbacks.
            return
        }
        
        Log.i(TAG, "Starting real-time file sync for session: $sessionId, from offset: $recordingStartOffset")
        
        // Marked before syncFile is called, so a second start arriving in the meantime is rejected
        // by the syncing guard.
        currentSyncSessionId = sessionId
        syncing = true
        
        // Use recording start offset as starting point
        val startOffset = recordingStartOffset
        
        Log.i(TAG, "Starting file sync from offset: $startOffset")
        
        // Start file sync from recording start offset
        val streamBufferCallback = object : StreamBuffer<ByteArray> {
            override fun finish(err: Int) {
                Log.i(TAG, "Voice data processing finished with code: $err")
            }

            override fun receiveVoiceData(data: ByteArray?, start: Long) {
                if (data != null) {
                    // Calculate transfer rate and log progress periodically
                    val now = System.currentTimeMillis()
                    // lastLogTime starts at 0, so the first chunk with a positive offset always
                    // logs. After that, logging waits 2 s and needs forward progress.
                    val elapsedMs = now - lastLogTime
                    val bytesSinceLastLog = start - lastLogBytes
                    
                    // Only log if enough time has passed and we have new data
                    if (elapsedMs >= logIntervalMs && bytesSinceLastLog > 0) {
                        lastLogTime = now
                        lastLogBytes = start
                        
                        // Calculate approximate recording duration in seconds
                        // blocks per frame = 20, bytes per block = 80
                        val blocksPerFrame = 20
                        val bytesPerBlock = 80
                        // start / 80 is integer division, then times 20 and divided by 1000.
                        // Example: start 16040 gives 200 blocks, times 20 is 4000, which is 4.0 s;
                        // the extra 40 bytes drop out.
                        val durationSeconds = (start / bytesPerBlock) * blocksPerFrame / 1000.0
                        
                        val durationStr = String.format("%.1f", durationSeconds)
                        Log.i(TAG, "Real-time sync progress: $durationStr seconds (${data.size} bytes at $start)")
                    }
                    
                    // Every non-null chunk is passed on with its offset, whether or not it was
                    // logged. Null chunks are dropped without notice.
                    onData(data, start)
                }
            }

            override fun flush() {
                Log.d(TAG, "Voice data flush")
            }

            // Always reports a complete tail. The finish and original-data callbacks passed to the
            // setters below are not kept; the setters return this so chained calls still work.
            override fun hasCompleteTail(): Boolean {
                return true
            }

            override fun setFinishCallBack(finishCB: FinishCallback): StreamBuffer<ByteArray> {
                return this
            }

            override fun setOriginalDataCallBack(callBackValue: VoiceDataListener<ByteArray>): StreamBuffer<ByteArray> {
                return this
            }
        }
        
        try {
            // Passes 0L as the end offset, where syncHistoricalData passes the caller's endOffset.
            // The unchecked cast lets the ByteArray buffer go where the call takes
            // StreamBuffer<Any>.
            bleApi?.syncFile(
                sessionId,
                startOffset,
                0L, 
                object : Callbacks.BoolCallback {
                    override fun onCallback(result: Boolean) {
                        Log.i(TAG, "SyncFileStart request: $result")
                    }
                }, object : Callbacks.ResponseCallback<SyncFileHeadRsp> {
                    override fun onCallback(response: SyncFileHeadRsp?) {
                        Log.i(TAG, "SyncFileStart head response: ${response?.status}")
                    }
                }, object : Callbacks.ResponseCallback<SyncFileTailRsp> {
                    override fun onCallback(response: SyncFileTailRsp?) {
                        Log.i(TAG, "SyncFileStart tail response: ${response?.crc}")
                        // The tail response ends the sync: the flags are cleared before onComplete
                        // so that the callback can start a new sync. lastLogTime and lastLogBytes
                        // are reset only by stopRealTimeFileSync.
                        syncing = false
                        currentSyncSessionId = null
                        onComplete()
                    }
                }, streamBufferCallback as StreamBuffer<Any>
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error starting file sync", e)
            syncing = false
            currentSyncSessionId = null
            onError("File sync error: ${e.message}")
        }
    }
    
    /**
     * Start BLE device scanning
     */
    fun startScan(duration: Long = 10000) {
        // Unlike the sync methods, scanning reports problems by throwing: SecurityException
        // without permissions, IllegalStateException without an adapter or while Bluetooth is off.
        if (!permissionManager.hasAllPermissions()) {
            throw SecurityException("Missing necessary Bluetooth permissions")
        }
        
        val adapter = this.adapter ?: throw IllegalStateException("Device does not support Bluetooth")
        if (!adapter.isEnabled) {
            throw IllegalStateException("Bluetooth is not enabled")
        }
        
        // A scan already running is left as is, and its auto-stop timer is not extended.
        if (scanning) return
        
        try {
            bleApi?.setScanning(true)
            scanning = true
            
            // Removing the old runnable first leaves only one pending stop, timed from this scan.
            // Example: with the default duration, the scan is stopped 10000 ms after this line.
            handler.removeCallbacks(autoStopScan)
            handler.postDelayed(autoStopScan, duration)
            
            Log.i(TAG, "Started BLE scan")
            
        } catch (e: Exception) {
            throw IllegalStateException("Bluetooth scan failed", e)
        }
    }
    
    /**
     * Stop real-time file sync
     */
    fun stopRealTimeFileSync() {
        // Without a running sync nothing is sent, and the log counters are not reset.
        if (!syncing) return
        
        Log.i(TAG, "Stopping real-time file sync")
        
        try {
            // Only logs the request result and the response. Local state is cleared in finally
            // whatever the device answers, and even when this call throws.
            bleApi?.stopSyncFile(object : Callbacks.BoolCallback {
                override fun onCallback(result: Boolean) {
                    Log.i(TAG, "SyncFileStop request: $result")
                }
            }, object : Callbacks.ResponseCallback<SyncRecFileStopRsp> {
                override fun onCallback(response: SyncRecFileStopRsp?) {
                    Log.i(TAG, "SyncFileStop response: $response")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping file sync", e)
        } finally {
            syncing = false
            currentSyncSessionId = null
            // Reset log tracking variables
            lastLogTime = 0L
            lastLogBytes = 0L
        }
    }
    
    /**
     * Stop BLE device scanning
     */
    fun stopScan() {
        // A stop with no scan running, such as the auto-stop firing after a manual stop, returns
        // here.
        if (!scanning) return
        
        try {
            bleApi?.setScanning(false)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping scan", e)
        } finally {
            // Cleared even if setScanning throws, so a later startScan is not blocked.
            scanning = false
            Log.i(TAG, "Stopped BLE scan")
        }
    }
    
    /**
     * Callback function for scan result
     */

    var onScanResult: ((BluetoothDevice) -> Unit)? = null

    
    /**
     * Sync historical file data from current device
     */
    fun syncHistoricalData(
        sessionId: Long,
        startOffset: Long = 0L,
        endOffset: Long,
        onData: (data: ByteArray, offset: Long) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Apart from the connection, no state is checked or set, so this sync can run alongside a
        // live sync and is not blocked by the syncing flag.
        if (!connected) {
            onError("Device not connected")
            return
        }
        
        // startOffset defaults to 0, but endOffset has no default, so callers must name it.
        Log.i(TAG, "Syncing historical data for session: $sessionId, range: $startOffset-$endOffset")
        
        // Sync from specific offset range
        val streamBufferCallback = object : StreamBuffer<ByteArray> {
            override fun finish(err: Int) {
                Log.i(TAG, "Historical data processing finished with code: $err")
            }

            // Forwards each chunk with no rate logging, unlike the live sync buffer.
            override fun receiveVoiceData(data: ByteArray?, start: Long) {
                if (data != null) {
                    onData(data, start)
                }
            }

            override fun flush() {
                Log.d(TAG, "Historical data flush")
            }

            override fun hasCompleteTail(): Boolean {
                return true
            }

            override fun setFinishCallBack(finishCB: FinishCallback): StreamBuffer<ByteArray> {
                return this
            }

            override fun setOriginalDataCallBack(callBackValue: VoiceDataListener<ByteArray>): StreamBuffer<ByteArray> {
                return this
            }
        }
        
        try {
            // Passes the caller's range as given, with no check on ordering or bounds. The
            // unchecked cast matches the parameter type expected by syncFile.
            bleApi?.syncFile(
                sessionId,
                startOffset,
                endOffset,
                object : Callbacks.BoolCallback {
                    override fun onCallback(result: Boolean) {
                        Log.i(TAG, "Historical sync request: $result")
                    }
                }, object : Callbacks.ResponseCallback<SyncFileHeadRsp> {
                    override fun onCallback(response: SyncFileHeadRsp?) {
                        Log.i(TAG, "Historical sync head response: ${response?.status}")
                    }
                }, object : Callbacks.ResponseCallback<SyncFileTailRsp> {
                    override fun onCallback(response: SyncFileTailRsp?) {
                        Log.i(TAG, "Historical sync tail response: ${response?.crc}")
                        // Completion comes only from the tail response. The head response and the
                        // send result are only logged, so a failed request may never reach
                        // onComplete or onError.
                        onComplete()
                    }
                }, streamBufferCallback as StreamBuffer<Any>
            )
        } catch (e: Exception) {
            // Only exceptions thrown during the syncFile call itself reach onError.
            Log.e(TAG, "Error syncing historical data", e)
            onError("Historical sync error: ${e.message}")
        }
    }


}
