/*
 * Request body pairing a type with an sn, each under its own JSON key.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class SnSignRequest(
    @SerializedName("type")
    val type: String,
    @SerializedName("sn")
    val sn: String
)
