package com.example.ui.viewmodel

/**
 * The month label format is not enforced here.
 */
data class MonthlySpending(val month: String, val income: Double, val expense: Double, val isActive: Boolean = false) {
    /** A month's spending alone, as MonthlySpendingFunction builds it. */
    constructor(month: String, amount: Double, isActive: Boolean) : this(month, 0.0, amount, isActive)

    val amount: Double get() = expense
}
