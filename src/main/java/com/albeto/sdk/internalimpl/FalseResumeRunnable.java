/*
 * When run, resumes the captured continuation with false, so the suspended caller continues with a
 * negative result.
 */
package com.albeto.sdk.internalimpl;

import kotlin.coroutines.Continuation;


/**
 * Resumes the waiting firmware transfer continuation with false.
 */
public final class FalseResumeRunnable implements Runnable {
    public final Continuation<Boolean> continuation;

    @Override
    public final void run() {
        // Run each instance once, since a continuation can be resumed only once.
        continuation.resumeWith(false);
    }

    public FalseResumeRunnable(Continuation<Boolean> continuation) {
        this.continuation = continuation;
    }
}
