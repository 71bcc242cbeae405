/*
 * Supplies an OkHttpClient with no interceptors, unlike the logging client factory, so requests
 * and bodies are not logged.
 */
package com.albeto.sdk.internalimpl

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Builds an OkHttpClient with 30-second connect, write and read timeouts. */
internal object PlainHttpClientFactory : () -> OkHttpClient {
    /**
     * Each call builds a new client with its own connection pool.
     */
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
