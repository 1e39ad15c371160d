/*
 * Returns income minus expense, which is negative when spending exceeds income.
 */
package com.example.ui.viewmodel

internal class RemainingAmountFunction {
    suspend operator fun invoke(income: Double, expense: Double): Double = income - expense
}
