/*
 * Supplies a Gson with default settings built through GsonBuilder, with no pretty printing or
 * custom adapters.
 */
package com.albeto.sdk.internalimpl

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object DefaultGsonFactory : Function0<Gson> {
    /**
     * Each invoke builds a new default Gson; no instance is shared between calls.
     */
    override  fun invoke(): Gson {
        return GsonBuilder()
        .create()
    }
}
