package com.albeto.sdk.internalimpl

/**
 * Outcome of a platform request: CastorEventDistributor (success with its data),
 * RegulusProcessorUnit (refused, with a code and message) or AdharaStateProvider (network error).
 */
sealed class PolluxValueConverter

/** 失败结果：HTTP 状态码（本地失败为 -1）与错误信息 */
data class RegulusProcessorUnit(val code: Int, val message: String) : PolluxValueConverter() {
    val errorMessage: String get() = message
}

/** 网络错误：请求未能到达服务器 */
object AdharaStateProvider : PolluxValueConverter()
