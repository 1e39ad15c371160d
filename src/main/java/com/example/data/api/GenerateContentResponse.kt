/*
 * Holds the candidates list of a content reply; it is null when absent.
 */
package com.example.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenerateContentResponse(
    val candidates: List<Candidate>?
)
