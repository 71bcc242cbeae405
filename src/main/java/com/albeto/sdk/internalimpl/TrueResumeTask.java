/*
 * Running it resumes the held continuation with true, the counterpart to FalseResumeTask and
 * FalseResumeRunnable.
 */
package com.albeto.sdk.internalimpl;

import kotlin.coroutines.Continuation;


/**
 * Resumes the waiting firmware transfer continuation with true.
 */
public final class TrueResumeTask implements Runnable {
    public final Continuation<Boolean> continuation;

    @Override
    public final void run() {
        // Resume a continuation only once; a second resume of the same one fails.
        continuation.resumeWith(true);
    }

    public TrueResumeTask(Continuation<Boolean> continuation) {
        this.continuation = continuation;
    }
}
