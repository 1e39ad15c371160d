package com.example.ui.viewmodel

/**
 * The month label format is not enforced here.
 */
data class MonthlySpending(val month: String, val amount: Double, val isActive: Boolean)
