/*
 * Wraps the nullable permissions object read from the JSON key permissions.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class TokenPermissionResponse(
    @SerializedName("permissions") val permissions: Permissions?
)
