package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * 设备元数据请求模型
 *
 * - type: 类型
 * - sn: 设备序列号
 * - metadata: 设备元数据对象
 */
data class MetadataRequest(
    @SerializedName("type")
    val type: String,
    @SerializedName("sn")
    val sn: String,
    @SerializedName("metadata")
    val metadata: DeviceMetadata
)
