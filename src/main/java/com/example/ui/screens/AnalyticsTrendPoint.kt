package com.example.ui.screens

/**
 * File-private, so only code in this file can create these points.
 */
private data class AnalyticsTrendPoint(
    val label: String,
    val amount: Double,
    val isActive: Boolean
)
