package com.example.ui.viewmodel

import com.example.data.model.Transaction
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the default payment methods followed by the non-blank methods used in transactions, without duplicates.
 */
internal class PaymentMethodCollector(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<List<Transaction>> {

    override suspend fun emit(value: List<Transaction>) {
        val defaults = listOf("Cash", "UPI", "Card")

        val all = defaults + value
            .map { it.paymentMethod }
            .filter { it.isNotBlank() }

        // distinct keeps the first occurrence and is case-sensitive, so Cash, UPI, Card lead and
        // "cash" stays separate.
        downstream.emit(all.distinct())
    }
}
