package com.albeto.sdk.internalimpl

import kotlin.coroutines.resume

import kotlinx.coroutines.delay

class TransferTimeoutWatcher(private val adapter: MuInterfaceAdapter) {

    suspend fun watch() {
        // File transfer timeout protection: if the transfer has not finished, fail the pending request
        delay(300000) // Wait 5 minutes for file transfer timeout
        if (!adapter.set_buffer_capacity) {
            // After 300000 ms (5 minutes), if the flag is still false, the field is cleared before
            // resuming, so this path resumes the continuation at most once.
            adapter.handle_async_event?.let { continuation ->
                adapter.handle_async_event = null
                continuation.resume(Result.failure(Exception("File transfer timeout")))
            }
        }
    }
}
