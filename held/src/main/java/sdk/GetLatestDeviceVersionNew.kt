package sdk

import com.albeto.sdk.internalimpl.ApiResult
import sdk.network.model.DeviceVersionResponse
import sdk.util.Logger

/**
 * Returns version data only for Success. Failure, network error and exceptions each log and give
 * null.
 */
internal suspend fun getLatestDeviceVersionNew(deviceSn: String, deviceModel: String, deviceVersion: String): DeviceVersionResponse? {
    return try {
        val apiResult = NiceBuildSdk.deviceVersionManager.fetchVersion(deviceSn, deviceModel, deviceVersion)
        // The when covers every ApiResult case, so each outcome maps to data or null.
        when (apiResult) {
            is ApiResult.Success -> {
                Logger.d("Successfully obtained device version: ${apiResult.data.versionNumber}")
                apiResult.data
            }
            is ApiResult.Failure -> {
                Logger.e("Get device version failed: ${apiResult.errorMessage}")
                null
            }
            is ApiResult.NetworkError -> {
                Logger.e("Network error when getting device version")
                null
            }
        }
    } catch (e: Exception) {
        Logger.e(e, "Get device version exception")
        null
    }
}
