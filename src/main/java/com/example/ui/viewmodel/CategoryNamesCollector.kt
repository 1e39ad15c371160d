package com.example.ui.viewmodel

import com.example.data.model.Transaction
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the default categories followed by the non-blank categories used in transactions, without duplicates.
 */
internal class CategoryNamesCollector(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<List<Transaction>> {

    override suspend fun emit(value: List<Transaction>) {
        val defaults = listOf(
            "Food & Drink",
            "Shopping",
            "Utilities",
            "Transport",
            "Income"
        )

        // Blank and whitespace-only categories are dropped; the defaults always come first.
        val all = defaults + value
            .map { it.category }
            .filter { it.isNotBlank() }

        // distinct keeps first occurrences, so defaults keep their order; an empty list emits just
        // the five defaults.
        downstream.emit(all.distinct())
    }
}
