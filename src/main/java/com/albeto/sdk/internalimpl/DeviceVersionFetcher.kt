package com.albeto.sdk.internalimpl

import java.io.IOException

import sdk.NiceBuildSdk

/**
 * Component to fetch device version info
 * Reads the SDK Token from NiceBuildSdk or SharedPreferences
 */
class DeviceVersionFetcher {

    /**
     * Fetch latest version info for device
     *
     * @param snType Device serial number type
     * @param model Device model
     * @param versionType Version type
     * @return Device version result, or error result
     */
    suspend fun fetchLatestDeviceVersion(
        snType: String,
        model: String,
        versionType: String
    ): DeviceVersionResult {
        // Parameter validation
        if (snType.isBlank() || model.isBlank() || versionType.isBlank()) {
            // Blank input is rejected before any token lookup or request, so nothing reaches the
            // server. Code -1 marks a local failure rather than an HTTP status.
            sdk.util.Logger.e("Parameters cannot be empty: snType=$snType, model=$model, versionType=$versionType")
            return DeviceVersionFailure(
                code = -1,
                message = "Parameters cannot be empty"
            )
        }

        try {
            sdk.util.Logger.d("Starting to request latest device version: snType=$snType, model=$model, versionType=$versionType")

            // Get SDK Token - dynamically retrieve on each call
            val sdkToken = loadSdkToken()
            // The token is read anew on each call, so one set after this object was made is still
            // used. A null or blank token stops here without a request.
            if (sdkToken.isNullOrBlank()) {
                sdk.util.Logger.e("SDK Token is empty or null")
                return DeviceVersionFailure(
                    code = -1,
                    message = "SDK Token is empty, please initialize SDK or re-authenticate"
                )
            }

            val apiService = NiceBuildSdk.apiService

            // Construct Authorization header
            val authorization = "Bearer $sdkToken"

            // Request latest device version
            val response = apiService.getLatestDeviceVersionNew(
                authorization,
                snType,
                model,
                versionType
            )

            // Success needs both a 2xx status and a non-null body. An empty body keeps the HTTP
            // code, so callers can tell it apart from local -1 failures.
            if (response.isSuccessful) {
                val deviceVersion = response.body()
                if (deviceVersion != null) {
                    sdk.util.Logger.d("Successfully obtained device version info: ${deviceVersion.versionNumber}")
                    return DeviceVersionSuccess(deviceVersion)
                } else {
                    sdk.util.Logger.e("Device version response body is empty")
                    return DeviceVersionFailure(
                        code = response.code(),
                        message = "Response data is empty"
                    )
                }
            } else {
                // Failed to get version info
                if (response.code() == 401) {
                    sdk.util.Logger.e("Authentication failed, please check if SDK Token is valid")
                    return DeviceVersionFailure(
                        code = 401,
                        message = "Authentication failed, please check if SDK Token is valid"
                    )
                } else if (response.code() == 404) {
                    sdk.util.Logger.e("No version found for model: $model")
                    return DeviceVersionFailure(
                        code = 404,
                        message = "No version found for device model: $model"
                    )
                } else if (response.code() == 422) {
                    sdk.util.Logger.e("Validation error for parameters")
                    return DeviceVersionFailure(
                        code = 422,
                        message = "Parameter validation failed, please check parameter format"
                    )
                } else {
                    // Only codes other than 401, 404 and 422 reach here. The server's error body
                    // becomes the message, with generic text when there is no body.
                    val errorMessage = response.errorBody()?.string() ?: "Failed to get device version info"
                    sdk.util.Logger.e("Failed to get device version: ${response.code()} - ${response.message()}")
                    sdk.util.Logger.e("Error body: $errorMessage")
                    return DeviceVersionFailure(
                        code = response.code(),
                        message = errorMessage
                    )
                }
            }
        } catch (e: IOException) {
            // This catch must stay before the general Exception one, or network failures would get
            // the -1 result instead of DeviceVersionNetworkError.
            sdk.util.Logger.e(e, "Network error occurred while getting device version")
            return DeviceVersionNetworkError
        } catch (e: Exception) {
            sdk.util.Logger.e(e, "Exception occurred while getting device version")
            return DeviceVersionFailure(
                code = -1,
                message = e.message ?: "Unknown error"
            )
        }
    }

    companion object {
        /**
         * Get SDK Token - dynamically load from NiceBuildSdk in each call, ensure latest is obtained
         * @return SDK Token or null
         */
        @JvmStatic
        fun loadSdkToken(): String? {
            // Memory is tried first, then SharedPreferences. The stored value is returned as is,
            // so it may still be null or blank, and the caller checks that. Any exception yields
            // null, so a failure looks like a missing token.
            try {
                // First try getting from NiceBuildSdk memory
                val token = sdk.NiceBuildSdk.sdkToken
                if (!token.isNullOrBlank()) {
                    return token
                }

                // If memory is empty, try loading from SharedPreferences
                val context = sdk.NiceBuildSdk.context
                if (context != null) {
                    return sdk.util.SharedPreferenceManager.getSdkToken(context)
                }

                sdk.util.Logger.e("Cannot get SDK Token: NiceBuildSdk context is null")
                return null
            } catch (e: Exception) {
                sdk.util.Logger.e(e, "Error getting SDK Token: ${e.message}")
                return null
            }
        }
    }
}
