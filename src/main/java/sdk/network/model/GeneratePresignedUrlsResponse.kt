/*
 * Reply read from PascalCase JSON keys; each Parts entry becomes a PresignedPart holding a number
 * and URL.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class GeneratePresignedUrlsResponse(
    @SerializedName("FileId") val fileId: String,
    @SerializedName("UploadId") val uploadId: String,
    @SerializedName("Parts") val parts: List<PresignedPart>,
    @SerializedName("ChunkSize") val chunkSize: Long
)
