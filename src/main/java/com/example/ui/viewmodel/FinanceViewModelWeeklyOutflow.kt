/*
 * Totals money spent in the seven days before now, counting only negative amounts and returning
 * them as a positive sum.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction

internal fun weeklyOutflow(txs: List<Transaction>): Double {
    val sevenDaysAgo = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000L)
    return txs.filter { it.amount < 0 && it.timestamp >= sevenDaysAgo }.sumOf { -it.amount }
}
