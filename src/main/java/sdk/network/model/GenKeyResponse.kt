/*
 * Gson model for a key pair whose two fields may be absent or null.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class GenKeyResponse(
    @SerializedName("public_key") val publicKey: String?,
    @SerializedName("private_key") val privateKey: String?
)
