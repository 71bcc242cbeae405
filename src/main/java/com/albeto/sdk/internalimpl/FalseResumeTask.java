/*
 * Behaves like FalseResumeRunnable: running it resumes the held continuation with false.
 */
package com.albeto.sdk.internalimpl;

import kotlin.coroutines.Continuation;


/**
 * Resumes the waiting firmware transfer continuation with false.
 */
public final class FalseResumeTask implements Runnable {
    public final Continuation<Boolean> continuation;

    @Override
    public final void run() {
        // Run each instance once, since a second resume of one continuation fails.
        continuation.resumeWith(false);
    }

    public FalseResumeTask(Continuation<Boolean> continuation) {
        this.continuation = continuation;
    }
}
