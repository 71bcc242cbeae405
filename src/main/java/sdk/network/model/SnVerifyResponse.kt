/*
 * Maps the is_valid key to isValid, which is false when not given.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class SnVerifyResponse(
    @SerializedName("is_valid")
    val isValid: Boolean = false
)
