/*
 * A closed set of chat request states: idle, loading, a success holding the response text, or an
 * error holding a message.
 */
package com.example.ui.viewmodel

// ─── Chat state ───────────────────────────────────────────────────────────────

sealed interface ChatUiState {
    object Idle    : ChatUiState
    object Loading : ChatUiState
    data class Success(val response: String) : ChatUiState
    data class Error(val message: String)    : ChatUiState
}
