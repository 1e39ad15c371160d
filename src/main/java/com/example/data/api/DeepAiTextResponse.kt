/*
 * Holds a text reply read from JSON: an id, output text and error, each optional.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeepAiTextResponse(
    val id: String? = null,
    val output: String? = null,
    val err: String? = null
)
