/*
 * Shared setup for tests that drive the SDK through its public entry points against local platform
 * and licence servers and Recorder objects. DeviceHarness switches the phone's Bluetooth on,
 * installs an EventLog as the SDK's listener and initialises the SDK, then waits for the partner
 * key pair. find and connect run scan and connect through AlbetoDeviceAgent and read the outcome
 * from the log. EventLog turns each listener callback into a named entry with a chosen subset of
 * its arguments, and EventRecorder lets tests wait up to 10 s for a matching entry. close stops
 * the Wi-Fi of every recorder used, destroys the agent, then closes both servers.
 */
package sdk

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.HttpHelper
import com.torsatec.penblesdk.entity.BleDevice
import com.torsatec.penblesdk.entity.BleFile
import java.util.Collections
import org.robolectric.Shadows.shadowOf
import standin.LicenceServer
import standin.PlatformServer
import standin.Recorder

/** Polls condition for up to 10 s. */
fun waitFor(condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    // Sleeps between checks without idling the main looper, unlike JsHost.await. The last check
    // makes the result reflect the state at return, even if the condition came true right at the
    // deadline.
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    return condition()
}

/** A callback recorded as a log of events: name and arguments, in order. */
open class EventRecorder {
    /**
     * Each entry pairs an event name with the arguments EventLog chose to keep, in callback order.
     */
    val events: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(mutableListOf())

    protected fun add(name: String, vararg args: Any?) {
        events += name to args.toList()
    }

    private fun find(name: String, match: (List<Any?>) -> Boolean) =
        synchronized(events) { events.firstOrNull { it.first == name && match(it.second) }?.second }

    /** Waits up to 10 s for an event named name whose arguments match; returns them. */
    fun await(name: String, match: (List<Any?>) -> Boolean = { true }): List<Any?>? {
        // Returns the first matching event, not the latest, or null if none arrived within 10 s.
        waitFor { find(name, match) != null }
        return find(name, match)
    }

    fun count(name: String) = synchronized(events) { events.count { it.first == name } }
}

/** The SDK's listener as a log of events. */
class EventLog : EventRecorder(), AlbetoDeviceAgentListener {
    override fun bleConnectState(state: Int) = add("connectState", state)
    override fun bleScanResult(devices: List<BleDevice>) = add("scan", devices)
    /**
     * Keeps stage and detail and drops sn.
     */
    override fun bleConnectStage(sn: String?, stage: String, detail: String?) = add("stage", stage, detail)
    override fun bleDepair(status: Int) = add("depair", status)
    override fun bleSyncFileStop() = add("syncStop")
    override fun bleSyncFileTail(sessionId: Long, crc: Int) = add("syncTail", sessionId, crc)
    override fun bleDeleteFile(sessionId: Long, status: Int) = add("delete", sessionId, status)
    override fun bleTimeSync(timezone: Int, stamp: Long) = add("time", timezone, stamp)
    override fun bleDeviceName(name: String?) = add("name", name)
    /**
     * Keeps state and keyState and drops privacy and uDisk.
     */
    override fun blePenState(state: Int, privacy: Int, keyState: Int, uDisk: Int) = add("state", state, keyState)
    override fun blePowerChange(power: Int, oldPower: Int) = add("power", power)
    override fun bleStorage(total: Long, free: Long, duration: Long) = add("storage", total, free, duration)
    override fun bleChargingState(isCharging: Boolean, level: Int) = add("charging", isCharging, level)
    override fun bleRecordStateRefreshed(isRecording: Boolean, sessionId: Long) = add("recordState", isRecording, sessionId)
    override fun bleRecordStart(sessionId: Long, start: Long, status: Int, scene: Int, startTime: Long, reason: Int) =
        add("recordStart", sessionId)
    override fun bleRecordStop(sessionId: Long, reason: Int, fileExist: Boolean, fileSize: Long) = add("recordStop", sessionId)
    /**
     * Reduced to (sessionId, fileSize) pairs, so tests can compare entries by value.
     */
    override fun bleFileList(files: List<BleFile>) = add("files", files.map { it.sessionId to it.fileSize })
    override fun bleData(sessionId: Long, start: Long, data: ByteArray) = add("data", start, data)
    override fun bleMicGain(value: Int) = add("micGain", value)
    override fun onWifiSyncEnabled(value: Int) = add("wifiSync", value)
    override fun onWifiSyncListReceived(list: List<Long>) = add("wifiList", list)
    override fun onWifiSyncConfigReceived(index: Long, ssid: String, password: String) = add("wifiConfig", index, ssid, password)
    override fun onWifiSyncConfigSet(result: Int) = add("wifiSet", result)
    override fun onWifiSyncTestStarted(index: Long) = add("wifiTest", index)
    /**
     * Only the result is kept; index and rawCode are dropped.
     */
    override fun onWifiSyncTestResult(index: Long, result: Int, rawCode: Long) = add("wifiTestResult", result)
    override fun onWifiSyncDeleteResult(result: Int) = add("wifiDelete", result)
    override fun bleWiFiOpen(status: Int, wifiName: String, wholeName: String, wifiPass: String) = add("wifiOpen", status)
}

/**
 * The SDK started as an app starts it, with the platform and licence stand-ins, the phone's
 * Bluetooth on and a listener logging its events.
 */
class DeviceHarness(val app: Application) : AutoCloseable {
    /**
     * The token registered here is the one passed to initSDK below, so both sides agree on the
     * user.
     */
    val platform = PlatformServer().apply { registerUser(USER_TOKEN) }
    val licence = LicenceServer()
    val events = EventLog()
    private val recorders = mutableListOf<Recorder>()

    init {
        HttpHelper.baseUrl = licence.baseUrl
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        // Installed before initSDK, so callbacks from initialisation onward reach the log.
        AlbetoDeviceAgent.listener = events
        AlbetoDeviceAgent.initSDK(app, USER_TOKEN, platform.domain, mapOf("userId" to USER_ID))
        // The result is not checked: after 10 s construction goes on even if the key pair never
        // became ready.
        waitFor { NiceBuildSdk.isPartnerDataReady() }
    }

    /** Scans until recorder is seen; the device as the SDK reports it. */
    fun find(recorder: Recorder): BleDevice {
        // Remembered so close can stop its Wi-Fi.
        recorders += recorder
        AlbetoDeviceAgent.startScan()
        recorder.advertise()
        AlbetoDeviceAgent.stopScan()
        @Suppress("UNCHECKED_CAST")
        return (events.await("scan")!![0] as List<BleDevice>).single { it.serialNumber == recorder.serialNumber }
    }

    /** Connects to recorder; true when the SDK reports it connected. */
    fun connect(recorder: Recorder, deviceToken: String = ""): Boolean {
        // Clearing first makes the awaited connectState and scan events belong to this attempt
        // rather than an earlier one.
        events.events.clear()
        AlbetoDeviceAgent.connectBleDevice(find(recorder), deviceToken)
        // Waits for the first non-zero connectState and returns true only for 1; any other value,
        // or no such event within 10 s, gives false.
        return events.await("connectState") { it[0] != 0 }?.get(0) == 1
    }

    override fun close() {
        // Recorder Wi-Fi stops first, then the agent is destroyed, and only then do the servers
        // close.
        recorders.forEach { it.wifi.stop() }
        AgentManager.getInstance()?.destroy()
        platform.close()
        licence.close()
    }

    companion object {
        /**
         * Shared so the user registered on the platform and the token and user id given to initSDK
         * match.
         */
        const val USER_TOKEN = "user-access-token"
        const val USER_ID = "0123456789abcdef0123456789abcdef"
    }
}
