package com.example.data.api

import com.squareup.moshi.JsonClass

/**
 * Chat message model for Groq API.
 */
@JsonClass(generateAdapter = true)
data class GroqMessage(
    val role: String,
    val content: String,
)
