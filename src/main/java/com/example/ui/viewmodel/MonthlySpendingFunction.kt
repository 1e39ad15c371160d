/*
 * Produces six monthly expense totals, oldest first, ending with the current month. Each total
 * sums negative-amount transactions dated in that month and year as positive values and flags
 * whether it is the current month.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import java.util.Calendar
import java.util.Locale

internal class MonthlySpendingFunction {
    suspend operator fun invoke(txs: List<Transaction>, unit: Unit): List<MonthlySpending> {
        val cal = Calendar.getInstance()
        val currentMonth = cal.get(Calendar.MONTH)
        val currentYear = cal.get(Calendar.YEAR)

        // Last six months, oldest first, ending with the current month
        return (5 downTo 0).mapNotNull { i ->
            val tempCal = Calendar.getInstance().apply {
                // Calendar.add carries into the year, so in February an offset of 5 gives
                // September of the previous year, which the year check below matches.
                add(Calendar.MONTH, -i)
            }
            val m = tempCal.get(Calendar.MONTH)
            val y = tempCal.get(Calendar.YEAR)
            val monthName = tempCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())?.uppercase() ?: ""

            val monthExpenses = txs.filter {
                val tCal = Calendar.getInstance().apply { timeInMillis = it.timestamp }
                tCal.get(Calendar.MONTH) == m && tCal.get(Calendar.YEAR) == y && it.amount < 0
            }.sumOf { -it.amount }
            MonthlySpending(
                monthName,
                monthExpenses,
                (m == currentMonth && y == currentYear)
            )
        }
    }
}
