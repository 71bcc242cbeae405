/*
 * One item of the Parts list, read from the PascalCase keys PartNumber and PresignedUrl.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class PresignedPart(
    @SerializedName("PartNumber") val partNumber: Int,
    @SerializedName("PresignedUrl") val presignedUrl: String
)
