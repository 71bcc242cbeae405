/*
 * Fetches the permissions granted to an SDK token by sending it as a Bearer header to the SDK's
 * API service, and returns the parsed response or null. Every failure (a blank token, an HTTP
 * error, an empty body or an exception) is logged through Logger and returned as null, so null is
 * the only failure signal callers get.
 */
package com.albeto.sdk.internalimpl

import sdk.NiceBuildSdk
import sdk.network.model.TokenPermissionResponse
import sdk.util.Logger

class PermissionFetcher {

    /**
     * 获取SDK Token权限信息
     *
     * @param sdkToken SDK Token
     * @return 权限信息，如果失败返回null
     */
    suspend fun fetchPermissions(sdkToken: String): TokenPermissionResponse? {
        // 验证SDK Token不为空
        if (sdkToken.isBlank()) {
            // Blank tokens, including whitespace-only ones, return null without a network request.
            Logger.e("SDK Token is empty")
            return null
        }

        return try {
            // 构建Authorization header
            val authHeader = "Bearer $sdkToken"

            // 获取ApiService实例并调用接口
            Logger.d("Starting to request permissions info")
            // The token is sent after Bearer exactly as given, unlike the Base64-encoded client
            // credentials used when fetching the token itself.
            val response = NiceBuildSdk.apiService.getPermissions(authHeader)
            // The raw response supplies the status code and message used in the failure log.
            val rawResponse = response.raw()

            if (response.isSuccessful) {
                val permissions = response.body()
                // A successful status with an empty body still gives null.
                if (permissions != null) {
                    Logger.d("Successfully obtained permissions info: $permissions")
                    permissions
                } else {
                    Logger.e("Permissions info response body is empty")
                    null
                }
            } else {
                // Only 401 gets a token-specific message. Every non-successful status returns
                // null.
                when (rawResponse.getResponseCode()) {
                    401 -> Logger.e("Authentication failed, please check if SDK Token is valid")

                    else -> Logger.e(
                        "Failed to get permissions: ${rawResponse.getResponseCode()} - " +
                            "${rawResponse.getResponseMessage()}"
                    )
                }
                null
            }
        } catch (e: Exception) {
            // Any exception is logged and becomes null, so callers see it the same as an HTTP
            // failure.
            Logger.e(e, "Exception occurred while getting permissions")
            null
        }
    }
}
