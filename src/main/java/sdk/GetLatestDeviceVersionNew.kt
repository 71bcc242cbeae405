/*
 * Fetches the newest device version for a serial, model and current version through the device
 * version manager. It reduces the three result kinds to the response data or null, and logs each
 * failure kind.
 */
package sdk

import com.albeto.sdk.internalimpl.DeviceVersionNetworkError
import com.albeto.sdk.internalimpl.DeviceVersionSuccess
import com.albeto.sdk.internalimpl.DeviceVersionFailure
import sdk.network.model.DeviceVersionResponse
import sdk.util.Logger

internal suspend fun getLatestDeviceVersionNew(deviceSn: String, deviceModel: String, deviceVersion: String): DeviceVersionResponse? {
    return try {
        val apiResult = NiceBuildSdk.deviceVersionManager.fetchLatestDeviceVersion(deviceSn, deviceModel, deviceVersion)
        // The when covers every result case, so each outcome maps to data or null.
        when (apiResult) {
            is DeviceVersionSuccess -> {
                // A success can still carry null data, so callers get null in that case too, and
                // the log line prints null.
                Logger.d("Successfully obtained device version: ${apiResult.data?.versionNumber}")
                apiResult.data
            }
            is DeviceVersionFailure -> {
                Logger.e("Get device version failed: ${apiResult.errorMessage}")
                null
            }
            is DeviceVersionNetworkError -> {
                Logger.e("Network error when getting device version")
                null
            }
        }
    } catch (e: Exception) {
        // Exceptions thrown by the fetch are caught here and also yield null.
        Logger.e(e, "Get device version exception")
        null
    }
}
