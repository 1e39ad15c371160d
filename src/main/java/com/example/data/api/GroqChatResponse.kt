/*
 * Holds a chat completion reply: id, model, choices and usage, all nullable.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroqChatResponse(
    val id: String?,
    val model: String?,
    val choices: List<GroqChoice>?,
    val usage: GroqUsage?
)
