/*
 * Deprecated workflow status model holding task counts and start, update and end times, read from
 * snake_case JSON keys.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the response from a workflow status request
 */
@Deprecated(
    message = "Not supported by the Albeto SDK and scheduled for removal in a future release. Do not use."
)
data class WorkflowStatusResponse(
    @SerializedName("id")
    val id: String,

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
