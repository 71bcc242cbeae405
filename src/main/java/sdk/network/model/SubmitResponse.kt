/*
 * Response model for a submitted job: its ids, config, metadata, status, task progress counts and
 * start, update and end times, mapped from snake_case JSON keys.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills a missing key with null or 0 even in non-null Kotlin fields, so completedTasks of 3
 * with totalTasks 10 is the only progress data shown.
 */
data class SubmitResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("owner_id")
    val ownerId: String,
    @SerializedName("file_id")
    val fileId: String,
    @SerializedName("config")
    val config: List<Any>,
    @SerializedName("metadata_json")
    val metadataJson: Map<String, Any>,
    @SerializedName("version")
    val version: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("total_tasks")
    val totalTasks: Int,
    @SerializedName("completed_tasks")
    val completedTasks: Int,
    @SerializedName("start_time")
    val startTime: Long,
    @SerializedName("update_time")
    val updateTime: Long,
    @SerializedName("end_time")
    val endTime: Long
)
