package com.example.ui.viewmodel

import com.example.data.model.Transaction

/**
 * Sum of all transaction amounts plus the given base.
 */
private fun totalBalance(txs: List<Transaction>, base: Double): Double {
    // Signed amounts net out: [100, -30] with base 50 gives 120.
    return txs.sumOf { it.amount } + base
}
