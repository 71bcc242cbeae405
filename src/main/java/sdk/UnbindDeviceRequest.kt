package sdk

import sdk.network.model.DeviceBindingRequest
import sdk.network.model.DeviceBindingResponse
import sdk.util.Logger

/**
 * Performs the actual network request to unbind a device.
 * Marked as suspend to be called from within a coroutine.
 */
internal suspend fun unbindDeviceRequest(
    sn: String,
    penSn: String,
    account: String
): DeviceBindingResponse? {
    // HTTP errors, empty bodies and thrown exceptions all collapse to null, so callers cannot tell
    // them apart.
    return try {
        val request = DeviceBindingRequest(
            ownerId = account,
            snType = penSn,
            sn = sn
        )
        val response = NiceBuildSdk.apiService.unbindDevice(NiceBuildSdk.apiToken.toString(), request)

        if (response.isSuccessful && response.body() != null) {
            response.body()
        } else {
            // string() consumes the error body, so it can be read only once.
            val errorBody = response.errorBody()?.string() ?: "Unknown error"
            Logger.e("Unbind device failed: $errorBody")
            null
        }
    } catch (e: Exception) {
        Logger.e(e, "Unbind device exception")
        null
    }
}
