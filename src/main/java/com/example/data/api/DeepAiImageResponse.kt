package com.example.data.api

import com.squareup.moshi.JsonClass

/**
 * Response of the DeepAI image endpoint; "output_url" points to the resulting image.
 */
@JsonClass(generateAdapter = true)
data class DeepAiImageResponse(
    val id: String? = null,
    val output_url: String? = null,
    val err: String? = null
)
