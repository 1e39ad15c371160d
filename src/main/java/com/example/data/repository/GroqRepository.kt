package com.example.data.repository

import com.example.data.api.GroqChatRequest
import com.example.data.api.GroqMessage
import com.example.data.api.GroqRetrofitClient
import java.io.IOException

class GroqRepository {
    /**
     * Returns the first choice's text. Every failure, an empty reply included, comes back as a
     * failed Result.
     */
    suspend fun getChatCompletion(apiKey: String, messages: List<GroqMessage>): Result<String> = runCatching {
        val response = GroqRetrofitClient.getService(apiKey).getChatCompletion(GroqChatRequest(messages = messages))
        response.choices?.firstOrNull()?.message?.content?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IOException("Groq returned no reply.")
    }
}
