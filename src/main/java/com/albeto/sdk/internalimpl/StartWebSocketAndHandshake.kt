package com.albeto.sdk.internalimpl

import sdk.ble.wifi.WifiAgentImpl

/**
 * 启动 WebSocket 并完成握手
 */
suspend fun startWebSocketAndHandshake(agent: WifiAgentImpl) = agent.startWebSocketAndHandshake()
