/*
 * Sums the magnitudes of negative amounts plus base: -5, 2, -3 give 8 + base.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction

private fun totalExpense(txs: List<Transaction>, base: Double): Double {
    return txs.filter { it.amount < 0 }.sumOf { -it.amount } + base
}
