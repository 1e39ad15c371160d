/*
 * Builds a Retrofit GroqApiService on an OkHttp client with 30-second connect, read and write
 * timeouts and Moshi body conversion. Each call creates a new client and a new Retrofit instance
 * for the given key.
 */
package com.example.data.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object GroqRetrofitClient {
    private const val BASE_URL = "https://api.groq.com/"

    fun getService(apiKey: String): GroqApiService {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                    .addHeader("Content-Type", "application/json")
                
                // Add the API key only for Groq hosts
                if (original.url.host.contains("groq.com")) {
                    requestBuilder.addHeader("Authorization", "Bearer $apiKey")
                }
                
                chain.proceed(requestBuilder.build())
            }
            .build()

        // The groq.base.url system property, when set, replaces the default; Retrofit requires the
        // URL to end with a slash.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("groq.base.url", BASE_URL))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()

        return retrofit.create(GroqApiService::class.java)
    }
}
