/*
 * Returns the percentage of income left after expenses, or 0.0 when income is not positive.
 */
package com.example.ui.viewmodel

internal class SavingsRateFunction {
    suspend operator fun invoke(income: Double, expense: Double): Double = if (income > 0) ((income - expense) / income) * 100.0 else 0.0
}
