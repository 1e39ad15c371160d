/*
 * Lazily builds the GeminiApiService Retrofit service on first access, with a default Moshi
 * converter. A "gemini.base.url" system property overrides the base URL.
 */
package com.example.data.api

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://generativelanguage.googleapis.com/"

    val service: GeminiApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("gemini.base.url", BASE_URL))
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(GeminiApiService::class.java)
    }
}
