/*
 * Holds process-wide network settings: a base address and two HTTP clients, each built by its
 * factory only on first access.
 */
package com.albeto.sdk.internalimpl;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * API Configuration
 */
public abstract class ApiConfig {
    /**
     * API Base URL
     */
    public static volatile String baseUrl;

    static {
        // Set at class load; volatile makes a later reassignment visible to other threads.
        baseUrl = "https://platform.example";
    }

    /**
     * 线程安全的懒加载值
     */
    public static final Lazy httpClientLazy =
            LazyKt.lazy(HttpClientFactory.INSTANCE);

    /**
     * 线程安全的懒加载值
     */
    public static final Lazy plainHttpClientLazy =
            LazyKt.lazy(PlainHttpClientFactory.INSTANCE);

}
