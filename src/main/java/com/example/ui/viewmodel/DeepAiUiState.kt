package com.example.ui.viewmodel

import com.example.data.repository.EnhancedReceiptImage

// ─── DeepAI ───────────────────────────────────────────────────────────────────

data class DeepAiUiState(
    val enhanceState: LoadingState            = LoadingState.Idle,
    val textState: LoadingState               = LoadingState.Idle,
    val enhancedImage: EnhancedReceiptImage?  = null,
    val text: String                          = "",
    val errorMessage: String?                 = null,
    val infoMessage: String?                  = null
)
