/*
 * Payload of an ai_summarize result; only ai_suggestion is renamed, and other keys match their
 * property names.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class SummarizeResultData(
    @SerializedName("ai_suggestion")
    val aiSuggestion: String,
    val contents: List<Content>,
    val header: Header,
    val markdown: String,
    val summary: String?
)
