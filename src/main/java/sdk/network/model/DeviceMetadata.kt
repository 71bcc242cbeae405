/*
 * Pairs an optional version string with a nested config, and both default to null.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class DeviceMetadata(
    @SerializedName("version") val version: String? = null,
    @SerializedName("config") val config: DeviceMetadataConfig? = null
)
