/*
 * Holds one numbered part and its ETag, serialized under capitalized JSON keys.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class CompletedPart(
    @SerializedName("PartNumber") val partNumber: Int,
    @SerializedName("ETag") val eTag: String
)
