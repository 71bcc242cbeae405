/*
 * Starts the agent's WebSocket server, then suspends until one of two tasks launched in
 * agent.scope resumes a shared continuation with a string, and turns that string into a Result.
 * The handshake task and the timeout task share a BooleanRef flag, and the timeout task also
 * receives the handshake task's Job.
 */
package com.albeto.sdk.internalimpl

import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import sdk.ble.wifi.WifiAgentImpl

/**
 * 启动服务并等待设备握手
 * 握手收到非空字符串时返回成功，否则视为握手超时
 */
suspend fun awaitDeviceHandshake(agent: WifiAgentImpl): Result<String> {
    return try {
        // Runs before either task is launched, so if starting the server throws, no task is
        // started and the error is returned as a failure.
        agent.webSocket.startServer()

        // suspendCoroutine：桥接回调 → 协程
        val receivedSsid = suspendCoroutine<String> { continuation ->
            // 两个任务共享的握手标记
            val handshakeMessageReceived = Ref.BooleanRef()

            // 启动异步任务处理握手信息
            val waitingHandshakeJob = agent.scope.launch {
                awaitAndResume(
                    resumed = handshakeMessageReceived,
                    agent = agent,
                    continuation = continuation,
                )
            }

            // 启动超时监控
            agent.scope.launch {
                // Both tasks get the same continuation, and a continuation may be resumed only
                // once, so at most one of them may resume it.
                awaitAsyncEvent(
                    agent = agent,
                    resultContinuation = continuation,
                    resumed = handshakeMessageReceived,
                    job = waitingHandshakeJob,
                )
            }
        }

        // An empty string from the continuation counts as a handshake timeout; only a non-empty
        // SSID is treated as success.
        if (receivedSsid.isNotEmpty()) {
            return Result.success(receivedSsid)
        } else {
            return Result.failure(Exception("Handshake timeout"))
        }
    } catch (e: Exception) {
            // Failures from startServer or from a resumed exception come back as a failure result
            // instead of being thrown.
            return Result.failure(e)
    }
}
