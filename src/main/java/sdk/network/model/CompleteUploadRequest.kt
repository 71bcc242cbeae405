/*
 * Request body whose properties Gson maps to the snake_case JSON keys in each @SerializedName
 * annotation, with the upload parts nested as a list of CompletedPart objects.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * Renaming a Kotlin property here leaves its JSON key unchanged, because Gson reads the annotation
 * instead of the name.
 */
data class CompleteUploadRequest(
    @SerializedName("sn_type") val snType: String,
    @SerializedName("sn") val sn: String,
    @SerializedName("file_id") val fileId: String,
    @SerializedName("upload_id") val uploadId: String,
    @SerializedName("part_list") val partList: List<CompletedPart>,
    @SerializedName("filetype") val fileType: String,
    @SerializedName("file_md5") val fileMd5: String,
    @SerializedName("start_time") val startTime: Long,
    @SerializedName("end_time") val endTime: Long,
    @SerializedName("duration") val duration: Long,
    @SerializedName("timezone") val timezone: Int,
    @SerializedName("zonemins") val zoneMins: Int
)
