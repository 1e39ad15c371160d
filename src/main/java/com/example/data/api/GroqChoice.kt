package com.example.data.api

import com.squareup.moshi.JsonClass

/**
 * Choices returned by Groq API.
 */
@JsonClass(generateAdapter = true)
data class GroqChoice(
    val index: Int?,
    val message: GroqMessage?,
    val finish_reason: String?,
)
