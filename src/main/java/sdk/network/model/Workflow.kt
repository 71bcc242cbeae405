/*
 * Pairs a task type with its parameters, mapped from snake_case JSON keys.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class Workflow(
    @SerializedName("task_type")
    val taskType: String,
    @SerializedName("task_params")
    val taskParams: TaskParams
)
