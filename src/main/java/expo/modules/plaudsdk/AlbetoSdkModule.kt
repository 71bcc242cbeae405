/*
 * Exposes the recorder SDK to JavaScript as the AlbetoSdk module. Each async function hands its
 * arguments and promise to a task object that settles the promise; startScan and
 * requestPermissions first go through askPermissions. The tasks share this module's state: the
 * scanned devices map, the scanning flag, the connected device, the IO coroutine scope and the
 * main-thread handler. Events reach JavaScript through emit, under the names declared in the
 * definition.
 */
package expo.modules.plaudsdk

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.torsatec.penblesdk.entity.BleDevice
import com.torsatec.penblesdk.entity.BleFile
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import sdk.AlbetoDeviceAgent
import sdk.audio.AudioExportFormat
import sdk.permission.PermissionManager

/**
 * The recorder SDK as an Expo module: one function per SDK job, each resolving its promise, and
 * the device's events sent to JavaScript.
 */
class AlbetoSdkModule : Module() {
    /** Devices seen by the current scan, keyed by MAC address (the "uuid" JavaScript gets). */
    val scannedDevices = linkedMapOf<String, BleDevice>()

    /**
     * Volatile so that a write from one thread, such as the IO scope's, is seen at once by the
     * others.
     */
    @Volatile
    var isScanning = false

    @Volatile
    var connectedDevice: BleDevice? = null

    internal val listener = AlbetoSdkListener(this)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest; the work runs on the IO
     * dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val main = Handler(Looper.getMainLooper())

    /**
     * Read again on each use. Once the React context is gone it throws with code
     * ERR_ALBETO_CONTEXT, and inside a function body that rejects the call.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw AlbetoSdkException("The React context is gone", "ERR_ALBETO_CONTEXT")

    override fun definition() = ModuleDefinition {
        Name("AlbetoSdk")
        Events(
            "scanResult", "scanTimeout", "connectState", "bind", "penState", "depair", "recordStart", "recordStop",
            "recordPause", "recordResume", "deleteFile", "battery", "storage", "fileList", "exportProgress"
        )

        AsyncFunction("initSdk", InitOptionsTypeProvider) { args, promise ->
            InitSdkTask(this@AlbetoSdkModule, appContext.reactContext, args[0] as InitOptions, promise).run()
        }
        AsyncFunction("requestPermissions", PromiseTypeProvider) { _, promise ->
            askPermissions(PermissionGrantedHandler(promise))
        }
        AsyncFunction("isConnected", PromiseTypeProvider) { _, promise ->
            IsConnectedTask(promise).run()
        }
        // ScanPermissionHandler receives askPermissions' true or false, together with the promise
        // and this module.
        AsyncFunction("startScan", PromiseTypeProvider) { _, promise ->
            askPermissions(ScanPermissionHandler(promise, this@AlbetoSdkModule))
        }
        AsyncFunction("stopScan", PromiseTypeProvider) { _, promise ->
            StopScanTask(this@AlbetoSdkModule, promise).run()
        }
        AsyncFunction("connect", ConnectOptionsType) { args, promise ->
            val options = args[0] as ConnectOptions
            ConnectTask(this@AlbetoSdkModule, options, promise, options.deviceToken).run()
        }
        AsyncFunction("disconnect", PromiseTypeProvider) { _, promise ->
            DisconnectTask(promise).run()
        }
        // With no options, or no start id, the list starts from session 0.
        AsyncFunction("getFileList", FileListOptionsType) { args, promise ->
            GetFileListTask((args[0] as FileListOptions?)?.startSessionId ?: 0L, promise).run()
        }
        AsyncFunction("deleteFile", DeleteOptionsType) { args, promise ->
            DeleteFileTask(args[0] as DeleteOptions, promise).run()
        }
        // With no options, or no clear value, depair runs with clear set to true.
        AsyncFunction("depair", DepairOptionsType) { args, promise ->
            DepairTask(promise, (args[0] as DepairOptions?)?.clear ?: true).run()
        }
        AsyncFunction("exportAudio", ExportOptionsTypeProvider) { args, promise ->
            val options = args[0] as ExportOptions
            // The match ignores case, so an upper-case format name finds the format whose
            // extension is the same word in lower case. No match rejects with ERR_ALBETO_EXPORT
            // before any task starts.
            val format = AudioExportFormat.values().find { it.extension.equals(options.format, ignoreCase = true) }
                ?: throw AlbetoSdkException("Unknown export format: ${options.format}", "ERR_ALBETO_EXPORT")
            // Exports go to an "exports" directory under the app's files directory.
            ExportAudioTask(this@AlbetoSdkModule, File(context.filesDir, "exports"), options.sessionId, options, format, promise).run()
        }
        AsyncFunction("getChargingAndStorage", PromiseTypeProvider) { _, promise ->
            ChargingStorageTask(promise).run()
        }
    }

    /**
     * Answers onResult with whether the app holds every Bluetooth permission the SDK needs,
     * asking the user for the missing ones.
     */
    private fun askPermissions(onResult: (Boolean) -> Unit) {
        // When every permission is already held, the user is not asked.
        if (PermissionManager(context).hasAllPermissions()) {
            onResult(true)
            return
        }
        // Without Expo's permissions module the answer is false, and nothing is asked.
        val permissions = appContext.permissions ?: return onResult(false)
        // The answer is true only if every returned permission is granted; all on an empty map
        // would also give true.
        permissions.askForPermissions({ result ->
            onResult(result.values.all { it.status == PermissionsStatus.GRANTED })
        }, *PermissionManager.requiredPermissions)
    }

    fun emit(name: String, body: Bundle) = sendEvent(name, body)

    /**
     * A scanned device by MAC address, else by serial number.
     */
    fun lookupDevice(uuid: String?, serialNumber: String?): BleDevice? = synchronized(scannedDevices) {
        // Locks the map itself, so writers must lock the same object. An unknown uuid falls
        // through to the serial number search, and with both null the result is null.
        uuid?.let { scannedDevices[it] }
            ?: serialNumber?.let { sn -> scannedDevices.values.firstOrNull { it.serialNumber == sn } }
    }

    suspend fun prepareHandshake(device: BleDevice) = prepareHandshake(device, this)

    fun deviceType(sn: String): String = AlbetoDeviceAgent.resolveDeviceType(sn)

    /**
     * Also false when the service or the adapter is missing.
     */
    fun isBluetoothOn(): Boolean =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    fun recordStopBundle(sessionId: Long, reason: Int, fileExist: Boolean, fileSize: Long) = Bundle().apply {
        putLong("sessionId", sessionId)
        putInt("reason", reason)
        putBoolean("fileExist", fileExist)
        putLong("fileSize", fileSize)
    }

    /**
     * Length in seconds of a recording of size bytes: 80-byte Opus frames of 20 ms per channel.
     */
    fun durationSeconds(size: Long, channels: Int): Long = BleFile.calculateOpusDuration(size, channels) / 1000
}
