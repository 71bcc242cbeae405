package com.albeto.sdk.internalimpl

import kotlin.coroutines.resume

import kotlinx.coroutines.delay

internal class TransferTimeoutWatcher(private val adapter: FileTransferContext) {

    suspend fun watch() {
        // File transfer timeout protection: if the transfer has not finished, fail the pending request
        delay(300000) // Wait 5 minutes for file transfer timeout
        if (!adapter.isCompleted) {
            // After 300000 ms (5 minutes), if the flag is still false, the field is cleared before
            // resuming, so this path resumes the continuation at most once.
            adapter.completionContinuation?.let { continuation ->
                adapter.completionContinuation = null
                continuation.resume(Result.failure(Exception("File transfer timeout")))
            }
        }
    }
}
