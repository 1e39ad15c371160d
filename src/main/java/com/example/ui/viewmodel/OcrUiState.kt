package com.example.ui.viewmodel

import com.example.util.ParsedReceipt

/**
 * State of a receipt scan; Idle and Processing carry no data.
 */
sealed interface OcrUiState {
    object Idle : OcrUiState
    object Processing : OcrUiState
    data class Success(val receipt: ParsedReceipt, val rawText: String) : OcrUiState
    data class Error(val message: String) : OcrUiState
}
