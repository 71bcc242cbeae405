/*
 * Describes one version release for a device type and model, read from JSON. It gives the version
 * fields, two update flags, a checksum and a download location.
 */
package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * isForce and isStrongGuidance are separate flags, and fileMd5 holds an MD5 value paired with the
 * file at downloadUrl.
 */
data class DeviceVersionResponse(
    @SerializedName("type")
    val type: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("version_type")
    val versionType: String,
    @SerializedName("version_code")
    val versionCode: String,
    @SerializedName("version_number")
    val versionNumber: String,
    @SerializedName("version_description")
    val versionDescription: String,
    @SerializedName("is_force")
    val isForce: Boolean,
    @SerializedName("is_strong_guidance")
    val isStrongGuidance: Boolean,
    @SerializedName("file_md5")
    val fileMd5: String,
    @SerializedName("download_url")
    val downloadUrl: String
)
