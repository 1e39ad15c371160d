/*
 * Turns a failure into a message for the user and masks the API key in it.
 */
package com.example.data.repository

import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorHandler {
    fun cleanMessage(error: Throwable, apiKey: String): String {
        // Network failures get fixed messages; any other error falls back to its localized
        // message, or a generic one when that is null.
        val raw = when (error) {
            is UnknownHostException -> "No internet connection. Check your network and retry."
            is SocketTimeoutException -> "The DeepAI request timed out. Please retry."
            else -> error.localizedMessage ?: "DeepAI request failed."
        }
        // A blank key leaves the message unchanged.
        return if (apiKey.isBlank()) raw else raw.replace(apiKey, "REDACTED_API_KEY")
    }
}
