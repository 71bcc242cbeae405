/*
 * Request body serialized with the lowercase keys filetype and filesize.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class GeneratePresignedUrlsRequest(
    @SerializedName("filetype") val fileType: String,
    @SerializedName("filesize") val fileSize: Long
)
