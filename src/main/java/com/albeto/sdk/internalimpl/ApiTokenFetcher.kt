/*
 * Exchanges an SDK token for an API token by sending it as a Bearer header through
 * NiceBuildSdk.apiService and returning the response body on success. Every failure path returns
 * null after logging: a blank token, an empty body, a non-success status or a thrown exception.
 * Callers therefore cannot tell these causes apart.
 */
package com.albeto.sdk.internalimpl

import sdk.NiceBuildSdk
import sdk.network.model.ApiTokenResponse
import sdk.util.Logger

class ApiTokenFetcher {

    /**
     * 使用SDK Token获取API Token
     * 
     * @param sdkToken SDK Token
     * @return API Token响应，失败返回null
     */
    suspend fun fetchApiToken(sdkToken: String): ApiTokenResponse? {
        // Blank also covers whitespace-only tokens, and no request is sent for them.
        if (sdkToken.isBlank()) {
            Logger.e("SDK Token is empty")
            return null
        }
        
        return try {
            val authHeader = "Bearer $sdkToken"
            Logger.d("Starting to request API Token")
            
            val response = NiceBuildSdk.apiService.getApiToken(authHeader)
            val rawResponse = response.raw()
            
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    Logger.d("Successfully obtained API Token")
                    body
                } else {
                    Logger.e("API Token response body is empty")
                    null
                }
            } else {
                val code = rawResponse.getResponseCode()
                // A 401 gets its own message, while any other non-success code is logged together
                // with the raw response message.
                when (code) {
                    401 -> {
                        Logger.e("Authentication failed, please check if SDK Token is valid")
                    }
                    else -> {
                        val errorText = rawResponse.getResponseMessage()
                        Logger.e("Failed to get API Token: $code - $errorText")
                    }
                }
                null
            }
        } catch (e: Exception) {
            Logger.e(e, "Exception occurred while getting API Token")
            null
        }
    }
}
