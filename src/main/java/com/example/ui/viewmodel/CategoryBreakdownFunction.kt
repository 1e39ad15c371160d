/*
 * Builds the top five expense categories. Negative-amount transactions are grouped by category,
 * and each group gets a positive total and a percentage share of all expenses. The groups are then
 * sorted by total, largest first.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction

internal class CategoryBreakdownFunction {
    suspend operator fun invoke(txs: List<Transaction>, unit: Unit): List<CategorySpending> {
        val allExpenses = txs.filter { it.amount < 0 }
        val totalExpenses = allExpenses.sumOf { -it.amount }
        // With no expenses this returns an empty list, which also keeps the share calculation from
        // dividing by zero.
        if (totalExpenses == 0.0) return emptyList()
        
        return allExpenses.groupBy { it.category }
            .map { (category, catTxs) ->
                val catAmount = catTxs.sumOf { -it.amount }
                CategorySpending(
                    category,
                    catAmount,
                    ((catAmount / totalExpenses) * 100.0).toFloat()
                )
            }
            .sortedByDescending { it.amount }
            .take(5)
    }
}
