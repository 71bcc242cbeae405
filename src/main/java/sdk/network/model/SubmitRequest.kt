/*
 * Request body holding the workflows to submit, with metadata defaulting to an empty map and
 * version to "1.0".
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class SubmitRequest(
    @SerializedName("workflows")
    val workflows: List<Workflow>,
    @SerializedName("metadata")
    val metadata: Map<String, Any> = emptyMap(),
    @SerializedName("version")
    val version: String = "1.0"
)
