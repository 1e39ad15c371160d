package com.example.data.api

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * DeepAI API interface.
 * - Text Generator: form-encoded POST to api/text-generator.
 * - Super Resolution: multipart POST to api/torch-srgan with an image part.
 */
interface DeepAiApiService {

    /**
     * The prompt is sent as the "text" form field, and the key is sent per call in the api-key
     * header.
     */
    @FormUrlEncoded
    @POST("api/text-generator")
    suspend fun generateText(
        @Header("api-key") apiKey: String,
        @Field("text") prompt: String
    ): Response<DeepAiTextResponse>

    /**
     * The image part must carry its own form-data name and filename, since the annotation gives
     * none.
     */
    @Multipart
    @POST("api/torch-srgan")
    suspend fun enhanceImage(
        @Header("api-key") apiKey: String,
        @Part image: MultipartBody.Part
    ): Response<DeepAiImageResponse>
}
