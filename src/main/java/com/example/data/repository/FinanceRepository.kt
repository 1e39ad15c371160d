/*
 * Sends every transaction, chat message and budget operation to the matching DAO. Reads return
 * each user's records as Flows from those DAOs, and writes are suspend functions. Records fetched
 * remotely are stamped with the given user id before the bulk insert.
 */
package com.example.data.repository

import com.example.data.local.BudgetDao
import com.example.data.local.ChatDao
import com.example.data.local.TransactionDao
import com.example.data.model.Budget
import com.example.data.model.ChatMessage
import com.example.data.model.Transaction
import kotlinx.coroutines.flow.Flow

class FinanceRepository(
    private val transactionDao: TransactionDao,
    private val chatDao: ChatDao,
    private val budgetDao: BudgetDao
) {

    // Transactions
    fun getTransactions(userId: String): Flow<List<Transaction>> = transactionDao.getAllTransactions(userId)

    suspend fun insertTransaction(transaction: Transaction): Long = transactionDao.insertTransaction(transaction)

    /**
     * Each remote row is copied with the current userId so that user-filtered queries return it.
     * An empty list skips the DAO call.
     */
    suspend fun mergeRemoteTransactions(userId: String, transactions: List<Transaction>) {
        if (transactions.isNotEmpty()) {
            val taggedWithUser = transactions.map { it.copy(userId = userId) }
            transactionDao.insertAllTransactions(taggedWithUser)
        }
    }
    
    /**
     * Runs the claim calls in order: transactions, then budgets, then chats. If a later call
     * throws, the earlier claims stay applied.
     */
    suspend fun claimLegacyData(userId: String) {
        transactionDao.claimLegacyTransactions(userId)
        budgetDao.claimLegacyBudgets(userId)
        chatDao.claimLegacyMessages(userId)
    }

    suspend fun deleteTransactionById(id: Int) { transactionDao.deleteTransactionById(id) }

    suspend fun clearAllTransactions(userId: String) { transactionDao.deleteAllTransactions(userId) }

    // Chat Messages
    fun getMessages(userId: String): Flow<List<ChatMessage>> = chatDao.getAllMessages(userId)

    suspend fun insertMessage(message: ChatMessage): Long = chatDao.insertMessage(message)

    /**
     * Uses the same re-tagging as mergeRemoteTransactions, applied to chat messages.
     */
    suspend fun mergeRemoteMessages(userId: String, messages: List<ChatMessage>) {
        if (messages.isNotEmpty()) {
            val taggedWithUser = messages.map { it.copy(userId = userId) }
            chatDao.insertAllMessages(taggedWithUser)
        }
    }

    suspend fun clearAllMessages(userId: String) { chatDao.deleteAllMessages(userId) }

    suspend fun removeAnalyzingMessages(userId: String) { chatDao.deleteAnalyzingMessages(userId) }

    // Budgets
    fun getBudgets(userId: String): Flow<List<Budget>> = budgetDao.getAllBudgets(userId)

    suspend fun insertBudget(budget: Budget) { budgetDao.insertBudget(budget) }
    
    /**
     * Unlike mergeRemoteBudgets, this keeps whatever userId each budget already carries.
     */
    suspend fun insertAllBudgets(budgets: List<Budget>) { budgetDao.insertAllBudgets(budgets) }

    suspend fun mergeRemoteBudgets(userId: String, budgets: List<Budget>) {
        if (budgets.isNotEmpty()) {
            val taggedWithUser = budgets.map { it.copy(userId = userId) }
            budgetDao.insertAllBudgets(taggedWithUser)
        }
    }

    suspend fun clearAllBudgets(userId: String) { budgetDao.deleteAllBudgets(userId) }
}
