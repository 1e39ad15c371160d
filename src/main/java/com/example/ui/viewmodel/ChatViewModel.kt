/*
 * Drives a finance chat screen by keeping the signed-in user id, read from shared preferences, in
 * a state flow; derived flows switch the Room-backed message and transaction streams whenever that
 * id changes. Sending a prompt stores the user message, shows an analyzing placeholder, builds a
 * system prompt from a summary of the user's transactions, and calls Groq off the main thread. The
 * placeholder is then replaced by the reply or an error message. Final messages are mirrored to
 * MongoDBManager when the user id is non-empty, using the row id Room returned, and suggested
 * questions are derived from the transaction list.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.example.data.api.GroqMessage
import com.example.data.local.AppDatabase
import com.example.data.model.ChatMessage
import com.example.data.model.Transaction
import com.example.data.remote.MongoDBManager
import com.example.data.repository.FinanceRepository
import com.example.data.repository.GroqRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val db = Room.databaseBuilder(
        application,
        AppDatabase::class.java,
        "finsight_ai_database"
    ).addMigrations(AppDatabase.MIGRATION_3_4).build()
    
    private val repository = FinanceRepository(db.transactionDao(), db.chatDao(), db.budgetDao())
    private val groqRepository = GroqRepository()

    /**
     * An empty string means no signed-in user, and the derived flows below then emit empty lists
     * instead of querying the repository.
     */
    private val _activeUserId = MutableStateFlow("")
    val activeUserId = _activeUserId.asStateFlow()

    /**
     * Initializers and init blocks run in textual order, so this block must stay below the
     * declarations of _activeUserId and repository, which refreshActiveUser uses.
     */
    init {
        refreshActiveUser()
    }

    /**
     * flatMapLatest cancels the previous user's query when the id changes; WhileSubscribed(5000)
     * keeps the upstream alive for five seconds after the last collector leaves, so a quick
     * configuration change does not restart the query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val chatMessages: StateFlow<List<ChatMessage>> = _activeUserId.flatMapLatest { uid ->
        if (uid.isEmpty()) flowOf(emptyList()) else repository.getMessages(uid)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val transactions: StateFlow<List<Transaction>> = _activeUserId.flatMapLatest { uid ->
        if (uid.isEmpty()) flowOf(emptyList()) else repository.getTransactions(uid)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no transactions, onboarding questions are offered; otherwise the list names the top
     * spending category. The four-item initial value is shown until the first mapped list arrives.
     */
    val suggestedQuestions: StateFlow<List<String>> = transactions.map { list ->
        if (list.isEmpty()) {
            listOf(
                "How do I scan a receipt?",
                "How do I add a new expense?",
                "What can FinSight AI do for me?",
                "Suggest a sample budget"
            )
        } else {
            // Expenses are negative amounts, negated before summing. For Food -200 and -50, Rent
            // -300 and income +1000, totals are Food 250 and Rent 300, so Rent is chosen; with no
            // expenses the fallback "discretionary" is used.
            val topCategory = list
                .filter { it.amount < 0 }
                .groupBy { it.category }
                .mapValues { entry -> entry.value.sumOf { -it.amount } }
                .maxByOrNull { it.value }?.key ?: "discretionary"

            listOf(
                "Where did I spend the most this month?",
                "Analyze my $topCategory expenses",
                "How can I save more money?",
                "Compare this month with last month",
                "Show unnecessary expenses",
                "Create my monthly report",
                "Suggest a better budget"
            )
        }
    }.stateIn(
        viewModelScope, 
        SharingStarted.WhileSubscribed(5000), 
        listOf(
            "Where did I spend the most this month?",
            "How can I save more money?",
            "Compare this month with last month",
            "Suggest a better budget"
        )
    )

    private val _uiState = MutableStateFlow<ChatUiState>(ChatUiState.Idle)
    val uiState = _uiState.asStateFlow()

    /**
     * Returns null when the preferences hold no stored uid.
     */
    private fun readStoredUserId(): String? {
        return getApplication<Application>()
            .getSharedPreferences("finsight_auth_prefs", Application.MODE_PRIVATE)
            .getString("current_user_uid", null)
    }

    /**
     * Publishes the stored uid, then reconciles local and remote chat history in the background.
     */
    fun refreshActiveUser() {
        val uid = readStoredUserId().orEmpty()
        _activeUserId.value = uid
        if (uid.isNotEmpty()) {
            viewModelScope.launch {
                repository.claimLegacyData(uid)
                // The remote snapshot is merged only when it is non-null and non-empty, so a
                // failed or empty fetch leaves local history as is.
                val remote = MongoDBManager.fetchChatMessagesSnapshot(uid)
                if (!remote.isNullOrEmpty()) {
                    repository.mergeRemoteMessages(uid, remote)
                }
                // Re-uploads every local message except analyzing placeholders, forcing userId and
                // isAnalyzing=false on each copy.
                repository.getMessages(uid).first().filter { !it.isAnalyzing }.forEach { msg ->
                    MongoDBManager.syncChatMessage(uid, msg.copy(userId = uid, isAnalyzing = false))
                }
                val current = repository.getMessages(uid).first()
                // Checked after the merge, so the welcome message is added only when neither local
                // nor remote history had any messages.
                if (current.isEmpty()) {
                    val welcome = ChatMessage(
                        userId = uid,
                        role = "assistant",
                        content = "Hello! I'm your premium personal finance assistant. What would you like to review?"
                    )
                    val generatedId = repository.insertMessage(welcome)
                    // The id returned by insertMessage is narrowed to Int so the remote copy
                    // carries the same id as the local row.
                    MongoDBManager.syncChatMessage(uid, welcome.copy(id = generatedId.toInt(), userId = uid))
                }
            }
        }
    }

    fun sendMessage(promptText: String) {
        // Blank or whitespace-only prompts are ignored.
        if (promptText.trim().isEmpty()) return
        viewModelScope.launch {
            // The uid is read from preferences on each send rather than taken from activeUserId.
            // With an empty uid, messages are still stored locally but are not synced.
            val uid = readStoredUserId().orEmpty()
            val userMsg = ChatMessage(userId = uid, role = "user", content = promptText)
            val userMsgId = repository.insertMessage(userMsg)
            if (uid.isNotEmpty()) {
                MongoDBManager.syncChatMessage(uid, userMsg.copy(id = userMsgId.toInt(), userId = uid))
            }
            _uiState.value = ChatUiState.Loading
            
            // Insert a temporary placeholder message while the reply is generated
            val placeholderMsg = ChatMessage(
                userId = uid,
                role = "assistant",
                content = "Analyzing transaction patterns...",
                isAnalyzing = true
            )
            // The placeholder is never synced and its id is not kept; removal later goes by its
            // analyzing flag through removeAnalyzingMessages.
            repository.insertMessage(placeholderMsg)

            val apiKey = "<GROQ_API_KEY>"
            // This branch removes the placeholder, sets an Error state, stores and syncs an error
            // message, and ends the coroutine before any network call.
            if (apiKey.isEmpty() || apiKey == "YOUR_GROQ_API_KEY_HERE") {
                // Remove the placeholder message and show error
                removePlaceholderMessage(uid)
                val errorText = "Groq API Key not found in BuildConfig."
                _uiState.value = ChatUiState.Error(errorText)
                val errMsg = ChatMessage(
                    userId = uid,
                    role = "assistant",
                    content = "Error: $errorText Please make sure GROQ_API_KEY is configured in your .env file."
                )
                val errId = repository.insertMessage(errMsg)
                if (uid.isNotEmpty()) {
                    MongoDBManager.syncChatMessage(uid, errMsg.copy(id = errId.toInt(), userId = uid))
                }
                return@launch
            }

            // Reads whatever list the transactions state flow currently holds; nothing here waits
            // for a fresh query.
            val currentTxList = transactions.value
            val contextText = generateExpenseContext(currentTxList)

            val systemPrompt = """
                You are FinSight AI, a premium personal finance assistant.
                
                Rules:
                - Use only the expense data provided by the application in the context.
                - Never invent transactions.
                - If data is insufficient, clearly say so.
                - Be concise, elegant, and highly practical.
                - Do not provide professional financial advice (always state this is for educational purposes only).
                - Present important numbers in clean bullet points or tables when helpful.
                - Always answer in a friendly, authorative, and polished tone.
                
                Here is the user's financial summary:
                $contextText
            """.trimIndent()

            val apiMessages = listOf(
                GroqMessage("system", systemPrompt),
                GroqMessage("user", promptText)
            )

            // The network call runs on the IO dispatcher; the placeholder is removed afterwards
            // whether the call succeeded or failed.
            val result = withContext(Dispatchers.IO) {
                groqRepository.getChatCompletion(apiKey, apiMessages)
            }

            // Remove the placeholder message
            removePlaceholderMessage(uid)

            // On success, the reply becomes both the Success state and a stored assistant message.
            result.onSuccess { text ->
                _uiState.value = ChatUiState.Success(text)
                val assistantMsg = ChatMessage(userId = uid, role = "assistant", content = text)
                val assistantMsgId = repository.insertMessage(assistantMsg)
                if (uid.isNotEmpty()) {
                    MongoDBManager.syncChatMessage(uid, assistantMsg.copy(id = assistantMsgId.toInt(), userId = uid))
                }
            }.onFailure { err ->
                val errText = err.localizedMessage ?: "Failed to get reply."
                // A failure with no localized message falls back to "Failed to get reply."
                _uiState.value = ChatUiState.Error(errText)
                val errorDisplayMsg = ChatMessage(
                    userId = uid,
                    role = "assistant",
                    content = "Sorry, I couldn't reach the AI servers. $errText"
                )
                val errorDisplayMsgId = repository.insertMessage(errorDisplayMsg)
                if (uid.isNotEmpty()) {
                    MongoDBManager.syncChatMessage(uid, errorDisplayMsg.copy(id = errorDisplayMsgId.toInt(), userId = uid))
                }
            }
        }
    }

    /**
     * Deletes every analyzing message for the user, not only the one this send inserted.
     */
    private suspend fun removePlaceholderMessage(uid: String) {
        repository.removeAnalyzingMessages(uid)
    }

    /**
     * Builds the plain-text financial summary that is embedded in the system prompt.
     */
    private fun generateExpenseContext(txs: List<Transaction>): String {
        val formatter = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val currentMonth = formatter.format(Date())
        
        // Calculate basic summary parameters
        val income = txs.filter { it.amount > 0 }.sumOf { it.amount }
        val expensesList = txs.filter { it.amount < 0 }
        
        val categoryTotals = expensesList.groupBy { it.category }
            .mapValues { entry -> entry.value.sumOf { -it.amount } }
            
        // One line per category, shown as a rupee amount truncated by toInt, so 99.9 becomes 99.
        val expensesFormatted = categoryTotals.map { entry -> 
            "${entry.key}: ₹${entry.value.toInt()}"
        }.joinToString("\n")

        val totalExpense = txs.filter { it.amount < 0 }.sumOf { -it.amount }
        // Savings is clamped at zero: with income 1000 and expenses 550 it is 450, and with
        // expenses of 1200 it is 0 rather than -200.
        val savings = maxOf(income - totalExpense, 0.0)

        return """
            Income:
            ₹${income.toInt()}

            Expenses:
            ${if (expensesFormatted.isEmpty()) "No expenses tracked yet" else expensesFormatted}

            Savings:
            ₹${savings.toInt()}

            Current Month:
            $currentMonth
        """.trimIndent()
    }

    fun clearChatHistory() {
        viewModelScope.launch {
            val uid = readStoredUserId().orEmpty()
            // With no stored user the call does nothing, so anonymous local messages are not
            // cleared here.
            if (uid.isEmpty()) return@launch
            repository.clearAllMessages(uid)
            // The local history is cleared before the remote delete, and the new notice is
            // inserted after both.
            MongoDBManager.deleteChatMessages(uid)
            val welcomeBack = ChatMessage(
                userId = uid,
                role = "assistant",
                content = "Chat cleared. Your expenses, budgets, and profile data are still saved."
            )
            val newWelcomeId = repository.insertMessage(welcomeBack)
            MongoDBManager.syncChatMessage(uid, welcomeBack.copy(id = newWelcomeId.toInt(), userId = uid))
        }
    }
}
