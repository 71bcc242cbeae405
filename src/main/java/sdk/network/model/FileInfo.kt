package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * 文件信息模型
 */
data class FileInfo(
    @SerializedName("path")
    val path: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("createTime")
    val createTime: Long,
    @SerializedName("modifyTime")
    val modifyTime: Long
)
