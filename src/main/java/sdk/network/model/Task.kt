/*
 * One task entry, whose result subtype TaskDeserializer picks from taskType.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class Task(
    @SerializedName("task_id")
    val taskId: String,
    @SerializedName("task_type")
    val taskType: String,
    val status: String,
    val result: TaskResult
)
