/*
 * Summary header parsed by Gson; snake_case keys map through SerializedName, while category,
 * headline and keywords use their property names.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * Gson does not enforce Kotlin nullability, so these non-null properties can still hold null when
 * a key is missing.
 */
data class Header(
    val category: String,
    val headline: String,
    @SerializedName("industry_category")
    val industryCategory: String,
    val keywords: List<String>,
    @SerializedName("language_code")
    val languageCode: String,
    @SerializedName("original_category")
    val originalCategory: String,
    @SerializedName("recommend_questions")
    val recommendQuestions: List<RecommendQuestion>,
    @SerializedName("summary_id")
    val summaryId: String,
    @SerializedName("summary_type")
    val summaryType: String
)
