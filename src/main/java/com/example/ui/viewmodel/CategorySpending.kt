/*
 * One category's spending amount and percentage; colorHex falls back to a fixed hex string when
 * omitted.
 */
package com.example.ui.viewmodel

data class CategorySpending(
    val category: String,
    val amount: Double,
    val percentage: Float,
    val colorHex: String = "#9ca3af"
)
