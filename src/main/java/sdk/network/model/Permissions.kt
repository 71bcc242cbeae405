/*
 * Two feature flags; because every parameter has a default, Kotlin adds a no-arg constructor, so
 * keys missing from JSON stay false.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class Permissions(
    @SerializedName("isSupportBase")
    val isSupportBase: Boolean = false,
    @SerializedName("isSupportDownload")
    val isSupportDownload: Boolean = false
)
