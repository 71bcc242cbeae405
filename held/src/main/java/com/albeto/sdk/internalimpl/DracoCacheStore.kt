package com.albeto.sdk.internalimpl

import sdk.ble.wifi.WifiAgentImpl

/** 下载文件 */
suspend fun dracoCacheStore(agent: WifiAgentImpl) = agent.downloadFileInternal(null)
