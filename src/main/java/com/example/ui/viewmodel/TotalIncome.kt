/*
 * Sums positive amounts plus base, skipping zero and negative amounts.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction

private fun totalIncome(txs: List<Transaction>, base: Double): Double {
    return txs.filter { it.amount > 0 }.sumOf { it.amount } + base
}
