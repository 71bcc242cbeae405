/*
 * Request body sending a type, an sn and a signature together, each under its own JSON key.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class SnVerifyRequest(
    @SerializedName("type")
    val type: String,
    @SerializedName("sn")
    val sn: String,
    @SerializedName("signature")
    val signature: String
)
