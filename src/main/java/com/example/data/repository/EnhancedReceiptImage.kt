/*
 * Pairs a receipt image's original URI with its enhanced URI and remote URL.
 */
package com.example.data.repository

import android.net.Uri

data class EnhancedReceiptImage(
    val originalUri: Uri,
    val enhancedUri: Uri,
    val enhancedRemoteUrl: String,
)
