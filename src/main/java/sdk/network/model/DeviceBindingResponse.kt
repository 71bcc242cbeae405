/*
 * Holds one device record decoded from JSON. Each property is bound to its snake_case key by
 * @SerializedName, and together they cover identity, binding state, storage, battery and settings.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * The setting map accepts any keys, and its values may be null.
 */
data class DeviceBindingResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("owner_id")
    val ownerId: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("sn")
    val sn: String,
    @SerializedName("is_bind")
    val isBind: Boolean,
    @SerializedName("name")
    val name: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("free_space")
    val freeSpace: Long,
    @SerializedName("capacity")
    val capacity: Long,
    @SerializedName("battery")
    val battery: Int,
    @SerializedName("setting")
    val setting: Map<String, Any?>,
    @SerializedName("updated_at")
    val updatedAt: String
)
