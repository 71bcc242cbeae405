/*
 * Carries an optional battery value that defaults to null.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class DeviceMetadataConfig(
    @SerializedName("battery") val battery: Int? = null
)
