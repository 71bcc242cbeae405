/*
 * JSON body that pairs an owner id with a device's sn_type and sn.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

data class DeviceBindingRequest(
    @SerializedName("owner_id") val ownerId: String,
    @SerializedName("sn_type") val snType: String,
    @SerializedName("sn") val sn: String
)
