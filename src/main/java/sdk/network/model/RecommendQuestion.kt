/*
 * One suggested question inside Header; main_purpose is the only renamed key.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class RecommendQuestion(
    val category: String,
    @SerializedName("main_purpose")
    val mainPurpose: String,
    val question: String
)
