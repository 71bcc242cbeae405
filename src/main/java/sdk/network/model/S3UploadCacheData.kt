/*
 * Holds everything a cached multipart upload needs to carry on: its presigned parts, the chunk
 * size and the source file's details.
 */
package sdk.network.model

/**
 * completedParts starts as a new, empty mutable list and grows in place as parts finish.
 */
data class S3UploadCacheData(
    val fileId: String,
    val uploadId: String,
    val parts: List<PresignedPart>,
    val chunkSize: Long,
    val filePath: String,
    val fileSize: Long,
    val fileMd5: String,
    val snType: String,
    val sn: String,
    val startTime: Long,
    val endTime: Long,
    val timezone: Int,
    val zoneMins: Int,
    val completedParts: MutableList<CompletedPart> = mutableListOf()
)
