/*
 * Result subtype that TaskDeserializer builds for tasks of type ai_summarize.
 */
package sdk.network.model

data class SummarizeTaskResult(
    val status: String,
    val result: SummarizeResultData
) : TaskResult()
