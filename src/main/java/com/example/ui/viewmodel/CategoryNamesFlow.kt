/*
 * Turns each transaction list from the upstream flow into a deduplicated list of category names,
 * emitted to the caller.
 */
package com.example.ui.viewmodel

import com.example.data.model.Transaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CategoryNamesFlow(
    private val upstream: Flow<List<Transaction>>
) : Flow<List<String>> {

    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(CategoryNamesCollector(collector))
    }
}
