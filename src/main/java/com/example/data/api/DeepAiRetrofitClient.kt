/*
 * Builds the Retrofit service and OkHttp clients used for DeepAI requests. create builds a new
 * OkHttp client, Moshi converter and DeepAiApiService each time it is called. downloadClient
 * returns a separate client with no interceptor and no write timeout.
 */
package com.example.data.api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object DeepAiRetrofitClient {
    private const val BASE_URL = "https://api.deepai.org/"

    fun create(apiKey: String): DeepAiApiService {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                // Every request goes out with Accept: application/json, and header() replaces any
                // Accept value already set.
                override fun intercept(chain: Interceptor.Chain): Response {
                    val req = chain.request().newBuilder()
                        .header("Accept", "application/json")
                        .build()
                    return chain.proceed(req)
                }
            })
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("deepai.base.url", BASE_URL))
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()

        return retrofit.create(DeepAiApiService::class.java)
    }

    fun downloadClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
}
