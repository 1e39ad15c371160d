/*
 * Declares a suspend POST to the chat completions path, with GroqChatRequest as its body.
 */
package com.example.data.api

import retrofit2.http.Body
import retrofit2.http.POST

interface GroqApiService {
    @POST("openai/v1/chat/completions")
    suspend fun getChatCompletion(
        @Body request: GroqChatRequest
    ): GroqChatResponse
}
