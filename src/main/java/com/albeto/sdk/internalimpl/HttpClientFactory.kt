/*
 * Builds an OkHttp client that uses the shared request interceptor and has 30-second connect, read
 * and write timeouts.
 */
package com.albeto.sdk.internalimpl

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object HttpClientFactory : Function0<OkHttpClient> {
    /**
     * Each call builds a new client.
     */
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(RequestInterceptor.interceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
