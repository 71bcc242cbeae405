/*
 * Deprecated result of a workflow run, holding its id, status and task list.
 */
package sdk.network.model

@Deprecated(
    message = "Not supported by the Albeto SDK and scheduled for removal in a future release. Do not use."
)
data class WorkflowResultResponse(
    val id: String,
    val status: String,
    val tasks: List<Task>
)
