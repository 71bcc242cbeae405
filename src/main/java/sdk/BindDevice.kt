/*
 * Binds a device by sending its serial, model and version in one request through the shared API
 * service, returning the parsed body on success and null after logging any failed call, empty body
 * or exception.
 */
package sdk

import sdk.network.model.DeviceBindingRequest
import sdk.network.model.DeviceBindingResponse
import sdk.util.Logger

internal suspend fun bindDevice(deviceSn: String, deviceModel: String, deviceVersion: String): DeviceBindingResponse? {
    return try {
        val request = DeviceBindingRequest(deviceSn, deviceModel, deviceVersion)
        NiceBuildSdk.apiService.bindDevice(NiceBuildSdk.apiToken.toString(), request).run {
            if (isSuccessful && body() != null) {
                body()
            } else {
                val errorBody = errorBody()?.string() ?: "Unknown error"
                Logger.e("Bind device failed: $errorBody")
                null
            }
        }
    } catch (e: Exception) {
        Logger.e(e, "Bind device exception")
        null
    }
}
