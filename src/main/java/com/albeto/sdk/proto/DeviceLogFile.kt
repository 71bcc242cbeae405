/*
 * Holds one device log file entry decoded from the list response, with Gson keys matching each
 * property name.
 */
package com.albeto.sdk.proto

import com.google.gson.annotations.SerializedName

data class DeviceLogFile(
    @SerializedName("logType")
    val logType: Int,
    @SerializedName("logIndex")
    val logIndex: Int,
    @SerializedName("isLZ4")
    val isLZ4: Int,
    @SerializedName("fileSize")
    val fileSize: Long,
    @SerializedName("reserved")
    val reserved: List<Int>
)
