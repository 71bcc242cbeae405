/*
 * Supplies an OkHttp interceptor that rejects any request lacking a usable Authorization header.
 */
package com.albeto.sdk.internalimpl

import okhttp3.Interceptor

/**
 * Interceptor of the platform API client: a request without credentials is refused with an
 * AuthenticationException before it is sent, as the platform would refuse it.
 */
internal object RequestInterceptor {
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        // An absent header and a blank value such as spaces are both treated as missing.
        if (request.header("Authorization").isNullOrBlank()) {
            throw AuthenticationException("No Authorization for ${request.url.encodedPath}", null)
        }
        chain.proceed(request)
    }
}
