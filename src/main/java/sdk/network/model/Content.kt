/*
 * Gson model in which arrangements and speaker mapping stay untyped List<Any>, while topics
 * deserialize into Topic objects.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class Content(
    @SerializedName("ai_suggestion") val aiSuggestion: String,
    val arrangements: List<Any>,
    @SerializedName("speaker_name_mapping") val speakerNameMapping: List<Any>,
    val theme: String,
    val topics: List<Topic>
)
