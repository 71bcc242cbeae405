/*
 * Gson maps a token reply from JSON into this class, and both string fields may be null.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * expires_in is 0 when it is not given.
 */
data class SdkTokenResponse(
    @SerializedName("sdk_token") val sdk_token: String?,
    @SerializedName("token_type") val token_type: String?,
    @SerializedName("expires_in") val expires_in: Int = 0
)
