/*
 * Checks whether newer firmware exists for a BLE device. The model comes from the first three
 * characters of the serial number, and the type from calculateSnType. It queries NiceBuildSdk for
 * the latest "V" version and wraps the answer, together with the device's current version, in
 * FirmwareUpdateInfo. The result or the failure reaches the callback as a Result on the main
 * thread.
 */
package sdk.firmware

import android.util.Log

import com.torsatec.penblesdk.entity.BleDevice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sdk.NiceBuildSdk

/**
 * Uses the same tag string as FirmwareUpdateManager, so the check's log lines appear alongside the
 * manager's.
 */
private const val TAG = "FirmwareUpdateManager"

/**
 * 检查固件更新
 *
 * @param device BleDevice 设备对象
 * @param callback 回调接口，用于返回更新检查结果
 */
suspend fun checkFirmwareUpdate(
    device: BleDevice,
    callback: FirmwareUpdateCallback
) {
    try {
        Log.i(TAG, "开始检查固件更新 - 设备: ${device.serialNumber}")

        // 从设备的 serialNumber 提取设备信息
        val serialNumber = device.serialNumber
        // substring throws when the serial has fewer than three characters; the project code is
        // then used as the model instead.
        val modelNumber = try {
            // For example, serial "ABC12345" gives the model "ABC".
            serialNumber.substring(0, 3) //sn前三位
        } catch (e: Exception) {
            device.projectCode.toString()
        }
        val technicalTypeId = FirmwareUpdateManager.calculateSnType(device.serialNumber)
        // A null versionName becomes "Unknown", which is both logged and passed to
        // FirmwareUpdateInfo.from.
        val currentVersion = device.versionName ?: "Unknown"
        Log.i(TAG, "设备信息: 型号=$modelNumber, 类型=$technicalTypeId, 当前版本=$currentVersion")

        // 调用版本查询 API
        val stableResponse = NiceBuildSdk.getLatestDeviceVersionNew(
            technicalTypeId,
            modelNumber,
            "V"
        )

        // The callback is always invoked on the main thread, for a result, a null response and
        // exceptions alike.
        withContext(Dispatchers.Main) {
            if (stableResponse != null) {
                // hasUpdate is decided inside FirmwareUpdateInfo.from, from this response and
                // currentVersion.
                val updateInfo = FirmwareUpdateInfo.from(stableResponse, currentVersion)
                Log.i(TAG, "更新检查完成: $currentVersion -> ${updateInfo.versionResponse.versionNumber}, 有更新=${updateInfo.hasUpdate}")
                callback.onUpdateCheckResult(Result.success(updateInfo))
            } else {
                // A null response is reported as a failure, not as "no update".
                Log.e(TAG, "更新检查失败: API返回null")
                callback.onUpdateCheckResult(
                    Result.failure(
                        Exception("Unable to fetch version info; please check the network connection")
                    )
                )
            }
        }
    } catch (e: Exception) {
        // Errors from serial parsing or the version query end up here and reach the caller as a
        // failure result.
        Log.e(TAG, "更新检查异常: ${e.message}", e)
        withContext(Dispatchers.Main) {
            callback.onUpdateCheckResult(Result.failure(e))
        }
    }
}
