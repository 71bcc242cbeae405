package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * AI summary task parameters
 */
data class AiSummarizeParams(
    @SerializedName("language")
    val language: String = "en",
    @SerializedName("template_id")
    val templateId: String = "MEETING",
    @SerializedName("prompt")
    val prompt: String = "",
    @SerializedName("model")
    val model: String = "openai",
    @SerializedName("start_time")
    val startTime: Long = 0
) : TaskParams()
