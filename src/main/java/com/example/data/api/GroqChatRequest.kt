/*
 * Chat request body: model has a default, messages is required, and temperature and max_tokens are
 * optional.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroqChatRequest(
    val model: String = "llama-3.3-70b-versatile",
    val messages: List<GroqMessage>,
    val temperature: Double? = null,
    val max_tokens: Int? = null
)
