/*
 * After 30 seconds, resumes any still-pending WiFi list continuation with an empty list, clearing
 * it first.
 */
package com.albeto.sdk.internalimpl

import kotlinx.coroutines.delay
import sdk.ble.wifi.WifiAgentImpl
import kotlin.coroutines.resume

/**
 * 等待WiFi列表响应
 */
internal suspend fun resumePendingWifiRequest(impl: WifiAgentImpl) {
    // 如果在30秒内没有得到响应，则返回空列表
    delay(30_000)
    impl.pendingFileList?.let {
        impl.pendingFileList = null
        it.resume(emptyList())
    }
}
