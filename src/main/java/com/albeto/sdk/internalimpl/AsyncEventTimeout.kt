package com.albeto.sdk.internalimpl

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

import sdk.ble.wifi.WifiAgentImpl

// Resumes with an empty result if no event has arrived after 30 seconds.
internal suspend fun awaitAndResume(
    resumed: Ref.BooleanRef,
    agent: WifiAgentImpl,
    continuation: Continuation<String>
) {
    delay(30000)
    // The flag is shared with the poller, so the continuation resumes at most once.
    if (!resumed.element && agent.sessionId.length == 0) {
        resumed.element = true
        continuation.resume("")
    }
}
