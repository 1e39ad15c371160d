/*
 * Averages this month's spending per day so far: negative-amount transactions dated in the current
 * month and year are summed as positive values and divided by today's day of month.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import java.util.Calendar

internal class AvgDailySpending {
    suspend operator fun invoke(txs: List<Transaction>, unit: Unit): Double {
        val cal = Calendar.getInstance()
        val currentMonth = cal.get(Calendar.MONTH)
        val currentYear = cal.get(Calendar.YEAR)
        // For example, 300.0 spent by the 10th gives 30.0.
        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH).coerceAtLeast(1)
        val monthExpenses = txs.filter {
            val tCal = Calendar.getInstance().apply { timeInMillis = it.timestamp }
            tCal.get(Calendar.MONTH) == currentMonth && tCal.get(Calendar.YEAR) == currentYear && it.amount < 0
        }
        val total = monthExpenses.sumOf { -it.amount }
        return total / dayOfMonth
    }
}
