/*
 * Requests an SDK token from the API service, sending clientId and clientSecret joined and
 * Base64-encoded as a Bearer header, and returns the parsed body or null.
 */
package com.albeto.sdk.internalimpl

import android.util.Base64
import sdk.NiceBuildSdk
import sdk.network.model.SdkTokenResponse

internal class SdkTokenFetcher {
    /**
     * 获取 SDK Token
     * @param clientId 客户端 ID
     * @param clientSecret 客户端密钥
     * @return SdkTokenResponse，失败返回 null
     */
    suspend fun fetchSdkToken(
        clientId: String,
        clientSecret: String
    ): SdkTokenResponse? {

        // toByteArray encodes the joined string as UTF-8 before Base64.
        return try {
            // Joined as clientId:clientSecret, for example "a" and "b" give "a:b", which encodes
            // to "YTpi".
            val credentials = "$clientId:$clientSecret"
            // NO_WRAP keeps the encoded value on one header line, with no trailing newline.
            val base64Credentials = Base64.encodeToString(
                credentials.toByteArray(),
                Base64.NO_WRAP
            )
            val authHeader = "Bearer $base64Credentials"

            val response = NiceBuildSdk.apiService.getSdkToken(authHeader)
            // Non-2xx replies and thrown errors both give null, so callers cannot tell them apart.
            if (response.isSuccessful) {
                // A successful reply can still yield null if its body is empty.
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            // No failure is logged here.
            null
        }
    }
}
