/*
 * Token reply mapped by Gson names: the token and its type are nullable, and expires_in declares a
 * default of 0.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class ApiTokenResponse(
    @SerializedName("api_token")
    val api_token: String?,
    @SerializedName("token_type")
    val token_type: String?,
    @SerializedName("expires_in")
    val expires_in: Int = 0
)
