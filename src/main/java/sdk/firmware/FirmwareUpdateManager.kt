/*
 * Every step runs as a coroutine in a private IO scope with a SupervisorJob and switches to the
 * main thread for each callback. The install step keeps its SimpleFirmwareTransfer in transfer,
 * and each new install that passes its checks replaces it. installFirmware's guard,
 * onDeviceReconnected, onDeviceNotification and cancel all read that field. downloadFirmware saves
 * firmware_<version>.bin in the cache directory, and installFirmware takes the file to push as a
 * parameter.
 */
package sdk.firmware

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.albeto.sdk.internalimpl.DownloadProgressHandler
import com.albeto.sdk.internalimpl.FalseResumeTask
import com.albeto.sdk.internalimpl.InvalidVersionReport
import com.albeto.sdk.internalimpl.AgentNotInitializedReport
import com.albeto.sdk.internalimpl.FirmwareDownloader
import com.albeto.sdk.internalimpl.DeviceNotConnectedReport
import com.albeto.sdk.internalimpl.DownloadCompleteReport
import com.albeto.sdk.internalimpl.SdkNotInitializedReport
import com.albeto.sdk.internalimpl.TransferInProgressReport
import com.albeto.sdk.internalimpl.TrueResumeTask
import com.albeto.sdk.internalimpl.reportInstallPreparing
import com.albeto.sdk.internalimpl.reportInstallResult
import com.albeto.sdk.internalimpl.reconnectFirmwareDevice
import com.albeto.sdk.internalimpl.reportDownloadFailure
import com.albeto.sdk.internalimpl.reportDownloadResult
import com.albeto.sdk.internalimpl.reportInstallFailure
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.ProtocolConstants
import com.torsatec.penblesdk.entity.BleDevice
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.AlbetoDeviceAgent
import sdk.ble.util.SimpleFirmwareTransfer

/**
 * Firmware update in three stages: the version check against the platform, the download of the
 * file with its MD5 check, and the install, which pushes the file to the device over BLE, waits
 * for it to restart and reconnect, then for its upgrade result. Results reach the callback on the
 * main thread.
 */
class FirmwareUpdateManager private constructor(val context: Context) {

    companion object {
        private const val TAG = "FirmwareUpdateManager"

        @Volatile
        private var instance: FirmwareUpdateManager? = null

        @JvmStatic
        fun getInstance(context: Context): FirmwareUpdateManager =
            instance ?: synchronized(this) {
                // The application context is stored rather than the given one, so the singleton
                // never keeps an Activity alive.
                instance ?: FirmwareUpdateManager(context.applicationContext).also { instance = it }
            }

        /**
         * The platform's device type for a serial number.
         */
        @JvmStatic
        fun calculateSnType(sn: String): String = AlbetoDeviceAgent.resolveDeviceType(sn)
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks, downloads
     * and installs can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The OTA callbacks post to this handler, so the install coroutine is always resumed from the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The latest install's transfer. It stays null until the first install passes its checks.
     */
    private var transfer: SimpleFirmwareTransfer? = null

    /**
     * Streams the file in 8 KB blocks rather than loading it whole. Each digest byte becomes two
     * lowercase hex digits, for example 0x0a becomes "0a", so the 16 bytes make 32 characters.
     */
    fun calculateMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun checkForUpdate(device: BleDevice, callback: FirmwareUpdateCallback) {
        // Returns at once; the result arrives later through the callback.
        scope.launch { checkFirmwareUpdate(device, callback) }
    }

    fun downloadFirmware(updateInfo: FirmwareUpdateInfo, callback: FirmwareUpdateCallback) {
        scope.launch {
            val version = updateInfo.versionResponse
            // The path depends only on the version number, so downloads of the same version use
            // the same cache file.
            val file = File(context.cacheDir, "firmware_${version.versionNumber}.bin")
            try {
                // The downloader is given the expected fileMd5 to check the file against. Progress
                // reaches the callback through DownloadProgressHandler.
                val result = FirmwareDownloader(this@FirmwareUpdateManager, version.downloadUrl, file, version.fileMd5,
                    DownloadProgressHandler(callback)).download()
                withContext(Dispatchers.Main) {
                    // An exception thrown by either report also falls into the catch below and
                    // becomes reportDownloadFailure.
                    if (result.success) {
                        DownloadCompleteReport(callback, file).execute()
                    } else {
                        reportDownloadResult(result, file, callback)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportDownloadFailure(callback, e) }
            }
        }
    }

    fun installFirmware(firmwareFile: File, device: BleDevice, updateInfo: FirmwareUpdateInfo, callback: FirmwareUpdateCallback) {
        scope.launch {
            try {
                // Sent before any check runs, so the callback receives this even when the install
                // is then refused.
                withContext(Dispatchers.Main) { reportInstallPreparing(callback) }
                val manager = AgentManager.getInstance()
                val agent = manager?.getCurrentAgent()
                val newVersion = updateInfo.versionResponse.versionNumber
                // The first failing check, in this order, picks the report: no AgentManager, no
                // current agent, device not connected, a transfer still running, or a blank target
                // version. Null means every check passed.
                val refusal: (suspend () -> Unit)? = when {
                    manager == null -> SdkNotInitializedReport(callback)::execute
                    agent == null -> ({ AgentNotInitializedReport(callback).execute() })
                    !agent.isConnected() -> DeviceNotConnectedReport(callback)::execute
                    transfer?.isTransferring() == true -> TransferInProgressReport(callback)::execute
                    newVersion.isBlank() -> ({ InvalidVersionReport(callback).execute() })
                    else -> null
                }
                if (refusal != null) {
                    withContext(Dispatchers.Main) { refusal() }
                    return@launch
                }
                // agent!! cannot fail here, because a null agent was refused above. The transfer
                // is stored before it starts, so cancel and device notifications reach it during
                // the push.
                val current = SimpleFirmwareTransfer(context, agent!!.operation).also { transfer = it }
                var error: ProtocolConstants.OtaPushError? = null
                // Guards the reconnect launch so it happens once, even though progress keeps
                // arriving afterwards.
                var reconnecting = false
                // Resumed with true by otaPushFinish or with false by otaPushError, in both cases
                // through the main-thread handler. The coroutine stays here until then.
                val success = suspendCoroutine<Boolean> { continuation ->
                    current.startFirmwareTransfer(firmwareFile.absolutePath, device.versionName, newVersion, 1,
                        device.serialNumber, object : Callbacks.OtaCallback {
                            override fun otaPushProgress(progress: Double) {
                                // Progress is truncated to a whole percent; for example, 42.7
                                // becomes 42.
                                callback.onInstallProgress(UpdateProgress(progress.toInt(), "Installing firmware...", newVersion))
                                // The device took the whole file: it restarts into the new firmware
                                // and is reconnected to report its upgrade result.
                                if (current.finishAcked && !current.awaitingUpgradeResult && !reconnecting) {
                                    reconnecting = true
                                    // The reconnect runs in the manager's scope, so this progress
                                    // callback returns immediately.
                                    scope.launch { reconnectFirmwareDevice(this@FirmwareUpdateManager, device.serialNumber) }
                                }
                            }

                            override fun otaPushSpeed(speed: Double, progress: Double) {
                                Log.d(TAG, "install: ${"%.1f".format(speed)} KB/s at ${progress.toInt()}%")
                            }

                            override fun otaPushFinish() {
                                mainHandler.post(TrueResumeTask(continuation))
                            }

                            override fun otaPushError(pushError: ProtocolConstants.OtaPushError) {
                                // Stored before the resume is posted, so the failure report below
                                // can read its errMsg.
                                error = pushError
                                mainHandler.post(FalseResumeTask(continuation))
                            }
                        })
                }
                withContext(Dispatchers.Main) {
                    if (success) {
                        reportInstallResult(true, callback)
                    } else {
                        // When no push error was recorded, the message falls back to "Installation
                        // failed".
                        reportInstallFailure(callback, Exception(error?.errMsg ?: "Installation failed"))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { reportInstallFailure(callback, e) }
            }
        }
    }

    /**
     * After the device restarts: the transfer now waits for the upgrade result, or fails.
     */
    fun onDeviceReconnected(success: Boolean) {
        // Does nothing until an install has passed its checks, because transfer is still null
        // before then.
        transfer?.notifyReconnectResult(success)
    }

    /**
     * A frame from the device that no request waited for, such as its report that the firmware
     * transfer is complete (51): handed to the running transfer.
     */
    fun onDeviceNotification(data: ByteArray) {
        transfer?.handleDeviceNotification(data)
    }

    fun cancel() {
        // Only a transfer that is still running is interrupted; otherwise the call has no effect.
        transfer?.takeIf { it.isTransferring() }?.interruptTransfer()
    }
}
