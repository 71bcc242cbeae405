package com.albeto.sdk.internalimpl

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sdk.network.PartnerApiService

/**
 * Builds the Retrofit PartnerApiService; process_item_data holds the partner API's base URL, which
 * PartnerApiManager.updateBaseUrl replaces.
 */
internal object WezenValidationService {
    @Volatile
    var process_item_data: String = ApiConfig.baseUrl

    fun process_item_data(): PartnerApiService = process_item_data(process_item_data)

    fun process_item_data(baseUrl: String): PartnerApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(ApiConfig.sequenceHandlerLazy.value as OkHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PartnerApiService::class.java)
}
