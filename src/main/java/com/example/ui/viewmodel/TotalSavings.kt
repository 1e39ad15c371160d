/*
 * Income minus expense, floored at zero: 100 and 150 give 0.0.
 */
package com.example.ui.viewmodel

import kotlin.ranges.coerceAtLeast

private fun totalSavings(totalIncome: Double, totalExpense: Double): Double {
    return (totalIncome - totalExpense).coerceAtLeast(0.0)
}
