package com.albeto.sdk.internalimpl

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import sdk.ble.wifi.WifiAgentImpl

// Polls every 100 ms until the agent has an event, then cancels the given job and resumes with the event.
internal suspend fun awaitAsyncEvent(
    agent: WifiAgentImpl,
    resultContinuation: Continuation<String>,
    resumed: Ref.BooleanRef,
    job: Job
) {
    // Stops when an event arrives, the caller's context is cancelled, or the timeout has already
    // resumed.
    while (agent.sessionId.length == 0 && resultContinuation.context.isActive && !resumed.element) {
        delay(100)
    }
    // Rechecks, since the loop can also end by cancellation or timeout; the flag is set before
    // resuming.
    if (!resumed.element && agent.sessionId.length > 0) {
        resumed.element = true
        job.cancel()
        resultContinuation.resume(agent.sessionId)
    }
}
