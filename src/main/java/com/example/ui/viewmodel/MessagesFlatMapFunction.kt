/*
 * Maps a query string to a messages flow. An empty string emits one empty list, and any other
 * string forwards every emission from the repository's getMessages.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class MessagesFlatMapFunction(private val viewModel: FinanceViewModel) {
    suspend fun FlowCollector<Any?>.transformLatest(query: Any?) {
        val q = query as String
        emitAll(if (q.isEmpty()) {
            flowOf(emptyList<Any>())
        } else {
            viewModel.repository.getMessages(q)
        })
    }
}
