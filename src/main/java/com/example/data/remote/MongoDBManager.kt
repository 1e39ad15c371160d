/*
 * Mirrors a user's profile, transactions, budgets, chat messages and calculations into MongoDB
 * collections, tagging every document with a userId field. The sync methods turn a model object
 * into a Document and upsert it by replacing whatever matches a per-kind filter. The read helpers
 * walk a cursor and rebuild model objects, filling in defaults for missing fields. Every public
 * method switches to Dispatchers.IO and catches and prints exceptions: writes then return quietly,
 * plain list fetches return an empty list, and Snapshot fetches return null so callers can tell a
 * failed read from an empty one. All collections come from one lazily created client.
 */
package com.example.data.remote

import com.example.data.model.Budget
import com.example.data.model.ChatMessage
import com.example.data.model.Transaction
import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.Filters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bson.Document

object MongoDBManager {
    /**
     * Used only when the system property mongodb.connection.string is unset, since the client
     * reads that property first and falls back to this value.
     */
    private const val CONNECTION_STRING = "mongodb+srv://<username>:<password>@cluster0.example/?appName=Cluster0"
    private const val DATABASE_NAME = "finsight_ai"
    private const val USERS_COLLECTION = "users"
    private const val TRANSACTIONS_COLLECTION = "transactions"
    private const val BUDGETS_COLLECTION = "budgets"
    private const val CHAT_MESSAGES_COLLECTION = "chat_messages"
    private const val CALCULATIONS_COLLECTION = "calculations"

    /**
     * Built on first access and then shared by every collection getter; Kotlin's default lazy is
     * synchronized, so concurrent first calls still create a single client.
     */
    private val mongoClient: MongoClient by lazy {
        val settings = MongoClientSettings.builder()
            .applyConnectionString(ConnectionString(System.getProperty("mongodb.connection.string", CONNECTION_STRING)))
            .applyToConnectionPoolSettings { builder ->
                builder.maxWaitTime(5, TimeUnit.SECONDS)
                // Pooled connections older than 30 minutes are closed instead of reused.
                builder.maxConnectionLifeTime(30, TimeUnit.MINUTES)
            }
            .build()
        MongoClients.create(settings)
    }

    /**
     * Resolved on every access from the shared client rather than cached; the collection getters
     * below do the same.
     */
    private val database: MongoDatabase
        get() = mongoClient.getDatabase(DATABASE_NAME)

    private val usersCollection: MongoCollection<Document>
        get() = database.getCollection(USERS_COLLECTION)

    private val transactionsCollection: MongoCollection<Document>
        get() = database.getCollection(TRANSACTIONS_COLLECTION)

    private val budgetsCollection: MongoCollection<Document>
        get() = database.getCollection(BUDGETS_COLLECTION)

    private val chatMessagesCollection: MongoCollection<Document>
        get() = database.getCollection(CHAT_MESSAGES_COLLECTION)

    private val calculationsCollection: MongoCollection<Document>
        get() = database.getCollection(CALCULATIONS_COLLECTION)

    /**
     * Loads the existing document first, so fields not written here, such as currency from
     * syncCurrency, survive the whole-document replace; an unknown user starts from an empty
     * Document.
     */
    suspend fun syncProfile(userId: String, name: String, email: String, phone: String) = withContext(Dispatchers.IO) {
        try {
            val filter = Filters.eq("userId", userId)
            val doc = usersCollection.find(filter).first() ?: Document()
            doc["userId"] = userId
            doc["name"] = name
            doc["email"] = email
            doc["phone"] = phone
            // With upsert, a userId that matches nothing is inserted instead of being ignored.
            usersCollection.replaceOne(filter, doc, com.mongodb.client.model.ReplaceOptions().upsert(true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Changes only currency on an existing profile; for a new user it writes a document with just
     * userId and currency, which a later syncProfile keeps because it also reads before replacing.
     */
    suspend fun syncCurrency(userId: String, currency: String) = withContext(Dispatchers.IO) {
        try {
            val filter = Filters.eq("userId", userId)
            val existing = usersCollection.find(filter).first()
            if (existing != null) {
                existing["currency"] = currency
                usersCollection.replaceOne(filter, existing, com.mongodb.client.model.ReplaceOptions().upsert(true))
            } else {
                val doc = Document().apply {
                    this["userId"] = userId
                    this["currency"] = currency
                }
                usersCollection.replaceOne(filter, doc, com.mongodb.client.model.ReplaceOptions().upsert(true))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the raw Document, or null both when the user has no profile and when the query
     * fails.
     */
    suspend fun fetchProfile(userId: String): Document? = withContext(Dispatchers.IO) {
        try {
            usersCollection.find(Filters.eq("userId", userId)).first()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Each transaction is keyed by the pair userId and id, so re-syncing the same id overwrites it
     * and any field not set here is dropped from the stored document.
     */
    suspend fun syncTransaction(userId: String, transaction: Transaction) = withContext(Dispatchers.IO) {
        try {
            val doc = Document().apply {
                this["userId"] = userId
                this["id"] = transaction.id
                this["title"] = transaction.title
                this["amount"] = transaction.amount
                this["category"] = transaction.category
                this["date"] = transaction.date
                this["timestamp"] = transaction.timestamp
                this["note"] = transaction.note
                this["paymentMethod"] = transaction.paymentMethod
            }
            val filter = Filters.and(
                Filters.eq("userId", userId),
                Filters.eq("id", transaction.id)
            )
            transactionsCollection.replaceOne(filter, doc, com.mongodb.client.model.ReplaceOptions().upsert(true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * deleteOne removes at most one match; an id with no stored document is a no-op.
     */
    suspend fun deleteTransaction(userId: String, transactionId: Int) = withContext(Dispatchers.IO) {
        try {
            val filter = Filters.and(
                Filters.eq("userId", userId),
                Filters.eq("id", transactionId)
            )
            transactionsCollection.deleteOne(filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Budgets are keyed by userId and category, so each user keeps one budget per category;
     * syncing Food with limit 500 after Food with 300 leaves only the 500 record.
     */
    suspend fun syncBudget(userId: String, budget: Budget) = withContext(Dispatchers.IO) {
        try {
            val doc = Document().apply {
                this["userId"] = userId
                this["category"] = budget.category
                this["limitAmount"] = budget.limitAmount
                this["spentAmount"] = budget.spentAmount
            }
            val filter = Filters.and(
                Filters.eq("userId", userId),
                Filters.eq("category", budget.category)
            )
            budgetsCollection.replaceOne(filter, doc, com.mongodb.client.model.ReplaceOptions().upsert(true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun syncChatMessage(userId: String, message: ChatMessage): Unit = withContext(Dispatchers.IO) {
        try {
            // Messages still being analyzed are not stored
            if (message.isAnalyzing) return@withContext
            val doc = Document().apply {
                this["userId"] = userId
                this["id"] = message.id
                // Role and content are stored as sender and text; readChatMessages maps them back.
                this["sender"] = message.role
                this["text"] = message.content
                this["timestamp"] = message.timestamp
                // Always false, since analyzing messages returned early above.
                this["isAnalyzing"] = false
            }
            // Including timestamp in the key means the same id with a new timestamp is stored as a
            // second document rather than replacing the first.
            val filter = Filters.and(
                Filters.eq("userId", userId),
                Filters.eq("id", message.id),
                Filters.eq("timestamp", message.timestamp)
            )
            chatMessagesCollection.replaceOne(filter, doc, com.mongodb.client.model.ReplaceOptions().upsert(true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun deleteChatMessages(userId: String) = withContext(Dispatchers.IO) {
        try {
            // Removes every chat message of the user; no match is a no-op.
            chatMessagesCollection.deleteMany(Filters.eq("userId", userId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stored under renamed fields type to calculationType, inputs to queryInput and result to
     * resultText, which readCalculations reverses; like chat messages, the key also includes
     * timestamp.
     */
    suspend fun syncCalculation(userId: String, calculation: com.example.data.model.Calculation) = withContext(Dispatchers.IO) {
        try {
            val doc = Document().apply {
                this["userId"] = userId
                this["id"] = calculation.id
                this["calculationType"] = calculation.type
                this["queryInput"] = calculation.inputs
                this["resultText"] = calculation.result
                this["date"] = calculation.date
                this["time"] = calculation.time
                this["timestamp"] = calculation.timestamp
            }
            val filter = Filters.and(
                Filters.eq("userId", userId),
                Filters.eq("id", calculation.id),
                Filters.eq("timestamp", calculation.timestamp)
            )
            calculationsCollection.replaceOne(filter, doc, com.mongodb.client.model.ReplaceOptions().upsert(true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun deleteCalculations(userId: String) = withContext(Dispatchers.IO) {
        try {
            calculationsCollection.deleteMany(Filters.eq("userId", userId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On failure the caller sees an empty list, the same as for a user with no transactions;
     * fetchTransactionsSnapshot returns null instead.
     */
    suspend fun fetchTransactions(userId: String): List<Transaction> = withContext(Dispatchers.IO) {
        try {
            readTransactions(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    suspend fun fetchTransactionsSnapshot(userId: String): List<Transaction>? = withContext(Dispatchers.IO) {
        try {
            readTransactions(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Same contract as fetchTransactions, and fetchBudgetsSnapshot mirrors
     * fetchTransactionsSnapshot.
     */
    suspend fun fetchBudgets(userId: String): List<Budget> = withContext(Dispatchers.IO) {
        try {
            readBudgets(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    suspend fun fetchBudgetsSnapshot(userId: String): List<Budget>? = withContext(Dispatchers.IO) {
        try {
            readBudgets(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only a null-on-failure variant exists for chat messages and calculations.
     */
    suspend fun fetchChatMessagesSnapshot(userId: String): List<ChatMessage>? = withContext(Dispatchers.IO) {
        try {
            readChatMessages(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun fetchCalculationsSnapshot(userId: String): List<com.example.data.model.Calculation>? = withContext(Dispatchers.IO) {
        try {
            readCalculations(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Runs on the caller's thread without its own try; exceptions reach the public fetch wrapper,
     * and use closes the cursor on both normal exit and error.
     */
    private fun readTransactions(userId: String): List<Transaction> {
        val list = mutableListOf<Transaction>()
        transactionsCollection.find(Filters.eq("userId", userId)).iterator().use { cursor ->
            while (cursor.hasNext()) {
                val doc = cursor.next()
                // Missing fields get defaults: id 0, empty strings, and paymentMethod Visa.
                // getInteger and getDouble cast the stored value, so an id saved as a long or an
                // amount saved as an integer throws and fails the whole read.
                list.add(
                    Transaction(
                        id = doc.getInteger("id") ?: 0,
                        userId = userId,
                        title = doc.getString("title") ?: "",
                        amount = doc.getDouble("amount") ?: 0.0,
                        category = doc.getString("category") ?: "",
                        date = doc.getString("date") ?: "",
                        timestamp = doc.getLong("timestamp") ?: System.currentTimeMillis(),
                        note = doc.getString("note") ?: "",
                        paymentMethod = doc.getString("paymentMethod") ?: "Visa"
                    )
                )
            }
        }
        // Order is whatever the server returns; no sort is applied here.
        return list
    }

    private fun readBudgets(userId: String): List<Budget> {
        val list = mutableListOf<Budget>()
        budgetsCollection.find(Filters.eq("userId", userId)).iterator().use { cursor ->
            while (cursor.hasNext()) {
                val doc = cursor.next()
                list.add(
                    Budget(
                        userId = userId,
                        category = doc.getString("category") ?: "",
                        limitAmount = doc.getDouble("limitAmount") ?: 0.0,
                        spentAmount = doc.getDouble("spentAmount") ?: 0.0
                    )
                )
            }
        }
        return list
    }

    private fun readChatMessages(userId: String): List<ChatMessage> {
        val list = mutableListOf<ChatMessage>()
        chatMessagesCollection.find(Filters.eq("userId", userId)).iterator().use { cursor ->
            while (cursor.hasNext()) {
                val doc = cursor.next()
                list.add(
                    ChatMessage(
                        id = doc.getInteger("id") ?: 0,
                        userId = userId,
                        role = doc.getString("sender") ?: "assistant",
                        content = doc.getString("text") ?: "",
                        timestamp = doc.getLong("timestamp") ?: System.currentTimeMillis(),
                        isAnalyzing = false
                    )
                )
            }
        }
        // Oldest first; for timestamps 300, 100 and 200 the result is 100, 200, 300.
        return list.sortedBy { it.timestamp }
    }

    private fun readCalculations(userId: String): List<com.example.data.model.Calculation> {
        val list = mutableListOf<com.example.data.model.Calculation>()
        calculationsCollection.find(Filters.eq("userId", userId)).iterator().use { cursor ->
            while (cursor.hasNext()) {
                val doc = cursor.next()
                list.add(
                    com.example.data.model.Calculation(
                        id = doc.getInteger("id") ?: 0,
                        userId = userId,
                        type = doc.getString("calculationType") ?: "",
                        inputs = doc.getString("queryInput") ?: "",
                        result = doc.getString("resultText") ?: "",
                        date = doc.getString("date") ?: "",
                        time = doc.getString("time") ?: "",
                        timestamp = doc.getLong("timestamp") ?: System.currentTimeMillis()
                    )
                )
            }
        }
        // Newest first, the opposite order to chat messages.
        return list.sortedByDescending { it.timestamp }
    }

    /**
     * Clears transactions, budgets, chat messages and calculations but leaves the users document,
     * so profile and currency survive. All four deletes share one try, so an error in one skips
     * the ones after it.
     */
    suspend fun resetUserData(userId: String) = withContext(Dispatchers.IO) {
        try {
            transactionsCollection.deleteMany(Filters.eq("userId", userId))
            budgetsCollection.deleteMany(Filters.eq("userId", userId))
            chatMessagesCollection.deleteMany(Filters.eq("userId", userId))
            calculationsCollection.deleteMany(Filters.eq("userId", userId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
