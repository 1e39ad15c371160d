/*
 * Sums transaction amounts for the current and previous calendar months, using the default time
 * zone, and returns the change between them as a percentage.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import java.util.Calendar
import kotlin.math.abs

internal fun trendPercentage(txs: List<Transaction>): Double {
    val cal = Calendar.getInstance()
    val currentMonth = cal.get(Calendar.MONTH)
    val currentYear = cal.get(Calendar.YEAR)
    // Stepping back one month turns January into December of the prior year, so the year is
    // matched as well.
    val lastCal = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
    val lastMonth = lastCal.get(Calendar.MONTH)
    val lastYear = lastCal.get(Calendar.YEAR)
    val thisMonthBalance = txs.filter {
        Calendar.getInstance().apply { timeInMillis = it.timestamp }.let { c ->
            c.get(Calendar.MONTH) == currentMonth && c.get(Calendar.YEAR) == currentYear
        }
    }.sumOf { it.amount }
    val lastMonthBalance = txs.filter {
        Calendar.getInstance().apply { timeInMillis = it.timestamp }.let { c ->
            c.get(Calendar.MONTH) == lastMonth && c.get(Calendar.YEAR) == lastYear
        }
    }.sumOf { it.amount }
    // A zero prior-month total gives 0. Dividing by abs keeps the sign right, so 150 after -100
    // gives 250.
    return if (lastMonthBalance == 0.0) 0.0 else ((thisMonthBalance - lastMonthBalance) / abs(lastMonthBalance)) * 100.0
}
