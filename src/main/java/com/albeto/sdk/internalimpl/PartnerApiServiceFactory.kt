/*
 * Builds the Retrofit PartnerApiService with Gson conversion and the shared plain HTTP client
 * taken from ApiConfig.
 */
package com.albeto.sdk.internalimpl

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sdk.network.PartnerApiService

/**
 * Builds the Retrofit PartnerApiService; baseUrl holds the partner API's base URL, which
 * PartnerApiManager.updateBaseUrl replaces.
 */
internal object PartnerApiServiceFactory {
    /**
     * Volatile, so a replaced URL is seen by the next create on any thread; services built earlier
     * keep the old URL.
     */
    @Volatile
    var baseUrl: String = ApiConfig.baseUrl

    fun create(): PartnerApiService = create(baseUrl)

    fun create(baseUrl: String): PartnerApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(ApiConfig.plainHttpClientLazy.value as OkHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PartnerApiService::class.java)
}
