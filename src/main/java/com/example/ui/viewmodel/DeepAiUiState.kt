package com.example.ui.viewmodel

import com.example.data.repository.EnhancedReceiptImage

// ─── DeepAI ───────────────────────────────────────────────────────────────────

data class DeepAiUiState(
    val imageLoadingState: LoadingState       = LoadingState.Idle,
    val textLoadingState: LoadingState        = LoadingState.Idle,
    val enhancedReceipt: EnhancedReceiptImage? = null,
    val generatedText: String                 = "",
    val errorMessage: String?                 = null,
    val imageFallbackMessage: String?         = null
)
