/*
 * Declares the sealed result of a device version request with its failure and network-error cases;
 * errorMessage simply returns message.
 */
package com.albeto.sdk.internalimpl

/**
 * Outcome of a platform request: DeviceVersionSuccess (success with its data),
 * DeviceVersionFailure (refused, with a code and message) or DeviceVersionNetworkError (network error).
 */
sealed class DeviceVersionResult

/** 失败结果：HTTP 状态码（本地失败为 -1）与错误信息 */
data class DeviceVersionFailure(val code: Int, val message: String) : DeviceVersionResult() {
    val errorMessage: String get() = message
}

/** 网络错误：请求未能到达服务器 */
object DeviceVersionNetworkError : DeviceVersionResult()
