/*
 * Reads the signature key from JSON, and it may be null when the key is missing.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class SnSignResponse(
    @SerializedName("signature")
    val signature: String?
)
