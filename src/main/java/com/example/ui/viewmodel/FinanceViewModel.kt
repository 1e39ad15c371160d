/*
 * Holds all finance screen state for the signed-in user: transactions, budgets and chat messages
 * read from a Room-backed repository, the derived dashboard numbers, the entry form, and the
 * profile settings. The per-user flows all hang off _activeUserId, which
 * loadProfileFromPreferences and syncLocalDataFromRemote set from the stored uid. Saving an
 * expense writes the row locally first, mirrors it to MongoDBManager when a user id exists, and
 * then updates that category's budget, which may post a warning notification. Remote data is
 * pulled and merged either once by syncLocalDataFromRemote or every few seconds by
 * startRealtimeSync. Chat questions go to Gemini through RetrofitClient, and fall back to a local
 * answer built from the live metrics.
 */
package com.example.ui.viewmodel

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.example.MainActivity
import com.example.analytics.AnalyticsManager
import com.example.data.api.Content
import com.example.data.api.GenerateContentRequest
import com.example.data.api.Part
import com.example.data.api.RetrofitClient
import com.example.data.local.AppDatabase
import com.example.data.model.Budget
import com.example.data.model.ChatMessage
import com.example.data.model.Transaction
import com.example.data.remote.MongoDBManager
import com.example.data.repository.FinanceRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * One instance owns the database handle, the sync job and every form field, so the same instance
 * must serve both the entry screens and the dashboards for their state to agree.
 */
class FinanceViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These bases are read only while the flows below are built: each is wrapped in its own
     * MutableStateFlow or used as a stateIn default. Assigning one later does not reach those
     * flows, although totalSavings reads BASE_INCOME and BASE_EXPENSE again each time it
     * recomputes.
     */
    private var BASE_BALANCE = 0.0
    private var BASE_EXPENSE = 0.0
    private var BASE_INCOME = 0.0
    private var BASE_REMAINING = 0.0
    private var BASE_SAVINGS = 0.0

    /**
     * The same id is used to create the channel and to build each warning, so the two must stay
     * equal or the warnings post to a channel that does not exist on Android 8 and later.
     */
    private val notificationChannelId = "budget_warnings"
    private val notificationChannelName = "Budget Warnings"
    /**
     * A ratio of spent to limit at or above this posts a warning, so 160 spent of a 200 limit
     * (0.80) notifies and 159 does not.
     */
    private val budgetWarningThreshold = 0.80
    
    /**
     * Each ViewModel builds its own Room handle on the named database file, with MIGRATION_3_4 as
     * its only registered migration.
     */
    private val db: AppDatabase = Room.databaseBuilder(
        application,
        AppDatabase::class.java,
        "finsight_ai_database"
    )
    .addMigrations(AppDatabase.MIGRATION_3_4)
    .build()

    /**
     * The repository is internal rather than private, so other classes in the module can reach the
     * same DAOs through this ViewModel.
     */
    internal val repository = FinanceRepository(db.transactionDao(), db.chatDao(), db.budgetDao())

    /**
     * The pause runs after each refresh finishes, so a refresh that takes 2 s starts the next one
     * about 5 s after the previous one began.
     */
    private val realtimeSyncIntervalMs = 3000L

    // =========================================================================
    // DYNAMIC USER ID SCOPE
    // =========================================================================
    private val _activeUserId = MutableStateFlow<String>("")
    /**
     * Starts as the empty string, so until a stored uid is loaded every per-user query below runs
     * for userId "".
     */
    val activeUserId: StateFlow<String> = _activeUserId.asStateFlow()
    private var currentLoadedUserId: String? = null
    private var realtimeSyncJob: Job? = null
    private var activeRealtimeUserId: String? = null

    // =========================================================================
    // DYNAMIC FLOWS SCOPED TO CURRENT USER
    // =========================================================================
    @OptIn(ExperimentalCoroutinesApi::class)
    val transactions: StateFlow<List<Transaction>> = _activeUserId.flatMapLatest { userId ->
        repository.getTransactions(userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * As with transactions, flatMapLatest drops the previous user's query as soon as _activeUserId
     * changes. WhileSubscribed(5000) keeps the query running for 5 s after the last collector
     * leaves, and the list reads as empty before the first emission.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val chatMessages: StateFlow<List<ChatMessage>> = _activeUserId.flatMapLatest { userId ->
        repository.getMessages(userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val budgets: StateFlow<List<Budget>> = _activeUserId.flatMapLatest { userId ->
        repository.getBudgets(userId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Ignores the stored spentAmount and recomputes it from the live transactions. Only negative
     * amounts count, and each is mapped through mapTransactionCategoryToBudget, so a Dining row of
     * -30 and a Food & Drink row of -20 both add 50 to the Groceries budget.
     */
    val realtimeBudgets: StateFlow<List<Budget>> = combine(
        budgets,
        transactions
    ) { budgetList, transactionList ->
        budgetList.map { budget ->
            val actualSpentAmount = transactionList
                .filter { transaction ->
                    transaction.amount < 0 &&
                        mapTransactionCategoryToBudget(transaction.category) == budget.category
                }
                .sumOf { kotlin.math.abs(it.amount) }
            // A budget whose category has no matching expense shows 0 spent here, whatever value
            // was saved with it.
            budget.copy(spentAmount = actualSpentAmount)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Dynamic categories derived from actual tracked data
    val categories: StateFlow<List<String>> = transactions.map { txs ->
        val dynamic = txs.map { it.category }.filter { it.isNotBlank() }.distinct().sorted()
        // With no non-blank categories recorded yet, the picker falls back to the input names,
        // which saveExpense then maps to stored names.
        if (dynamic.isEmpty()) {
            listOf("Food & Drink", "Shopping", "Utilities", "Transport", "Income")
        } else {
            dynamic
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("Food & Drink", "Shopping", "Utilities", "Transport", "Income"))

    // Dynamic payment methods derived from actually recorded transactions
    val paymentMethods: StateFlow<List<String>> = transactions.map { txs ->
        val dynamic = txs.map { it.paymentMethod }.filter { it.isNotBlank() }.distinct().sorted()
        // Distinct non-blank methods are sorted alphabetically, so the order shown is not the
        // order in which they were first used.
        if (dynamic.isEmpty()) {
            listOf("Cash", "UPI", "Card")
        } else {
            dynamic
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf("Cash", "UPI", "Card"))

    // Real-time metrics calculated directly from active dynamic transactions
    val totalBalance: StateFlow<Double> = combine(transactions, MutableStateFlow(BASE_BALANCE)) { txs, base ->
        base + txs.sumOf { it.amount }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), BASE_BALANCE)

    /**
     * Only positive amounts count, so income 1000 and a -300 expense give 1000 here and 700 in
     * totalBalance.
     */
    val totalIncome: StateFlow<Double> = combine(transactions, MutableStateFlow(BASE_INCOME)) { txs, base ->
        base + txs.filter { it.amount > 0 }.sumOf { it.amount }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), BASE_INCOME)

    /**
     * The negative amounts are summed first and then made positive, so -300 and -50 give 350.
     */
    val totalExpense: StateFlow<Double> = combine(transactions, MutableStateFlow(BASE_EXPENSE)) { txs, base ->
        base + kotlin.math.abs(txs.filter { it.amount < 0 }.sumOf { it.amount })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), BASE_EXPENSE)

    /**
     * With both bases at 0 the clamps only bite when a total falls below its base, so income 1000
     * and expense 1200 give 1000 - 1200 = -200. A negative result is possible here.
     */
    val totalSavings: StateFlow<Double> = combine(totalIncome, totalExpense) { inc, exp ->
        ((inc - BASE_INCOME).coerceAtLeast(0.0)) - ((exp - BASE_EXPENSE).coerceAtLeast(0.0))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), BASE_SAVINGS)

    /**
     * Unlike totalSavings, nothing is clamped here, so it can go negative when expenses exceed
     * income.
     */
    val remainingAmount: StateFlow<Double> = combine(totalIncome, totalExpense) { inc, exp ->
        inc - exp
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), BASE_REMAINING)

    // Monthly analytics data (premium dashboards computed live)
    val monthlySpendingData: StateFlow<List<MonthlySpending>> = combine(transactions, MutableStateFlow(Unit)) { txs, _ ->
        val grouped = txs.groupBy { tx ->
            val df = SimpleDateFormat("MMM yyyy", Locale.getDefault())
            // A row with no positive timestamp is filed under the current month at the moment of
            // recompute, and the formatter's locale decides the month names in the keys.
            val date = if (tx.timestamp > 0L) Date(tx.timestamp) else Date()
            df.format(date)
        }
        
        // Keys carry the year, so months of different years stay apart and sort oldest first. A
        // key that fails to parse sorts first as 0.
        grouped.entries.sortedBy {
            try {
                val month = it.key
                val sdf = SimpleDateFormat("MMM yyyy", Locale.getDefault())
                val d = sdf.parse(month)
                d?.time ?: 0L
            } catch (e: Exception) {
                0L
            }
        }.map { (month, recordsList) ->
            val income = recordsList.filter { it.amount > 0 }.sumOf { it.amount }
            val expense = kotlin.math.abs(recordsList.filter { it.amount < 0 }.sumOf { it.amount })
            // The label is the "MMM yyyy" key itself, such as "Mar 2024", and rows with a zero
            // amount add to neither total.
            MonthlySpending(month, income, expense)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Category Breakdowns
    val categoryBreakdown: StateFlow<List<CategorySpending>> = combine(transactions, MutableStateFlow(Unit)) { txs, _ ->
        val expenseTxs = txs.filter { it.amount < 0 }
        // The floor of 1.0 keeps the division below from dividing by zero, and it can only apply
        // when the absolute spend sums to less than 1.
        val totalExpAmount = expenseTxs.sumOf { kotlin.math.abs(it.amount) }.coerceAtLeast(1.0)
        
        val byCategory = expenseTxs.groupBy { it.category }
        // Colours follow the order in which groupBy first met each category, repeating every five,
        // so the sixth category gets the first colour again. Because the sort happens afterwards,
        // a category keeps its colour when its rank changes.
        val catColors = byCategory.keys.mapIndexed { index, category ->
            category to when (index % 5) {
                0 -> "#60a5fa"
                1 -> "#f472b6"
                2 -> "#fbbf24"
                3 -> "#34d399"
                else -> "#9ca3af"
            }
        }.toMap()
        
        byCategory.map { (cat, list) ->
            val sum = kotlin.math.abs(list.sumOf { it.amount })
            // The share is a 0 to 1 fraction of all expense, so 75 of 300 gives 0.25.
            CategorySpending(cat, sum, (sum / totalExpAmount).toFloat(), catColors[cat] ?: "#9ca3af")
        }.sortedByDescending { it.amount }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Smart Insights Computations
    val topCategoryName: StateFlow<String> = categoryBreakdown.map { 
        // categoryBreakdown is sorted by amount descending, so the first entry is the largest
        // category, and "None" shows when there are no expenses.
        it.firstOrNull()?.category ?: "None"
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "None")

    val topCategoryAmount: StateFlow<Double> = categoryBreakdown.map { 
        it.firstOrNull()?.amount ?: 0.0
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Pairing with a constant flow makes this recompute only when transactions emit, so the clock
     * is read at that moment and the 7-day window does not slide while the list stays unchanged.
     */
    val weeklyOutflow: StateFlow<Double> = combine(transactions, MutableStateFlow(Unit)) { txs, _ ->
        val expenses = txs.filter { it.amount < 0 }
        if (expenses.isEmpty()) return@combine 0.0
        
        val now = System.currentTimeMillis()
        val oneWeekAgo = now - 7L * 24 * 60 * 60 * 1000
        val recentRecords = expenses.filter { it.timestamp >= oneWeekAgo }
        // The result is the last 7 days' spend spread per day: 140 spent in that window gives 20.
        if (recentRecords.isNotEmpty()) {
            kotlin.math.abs(recentRecords.sumOf { it.amount }) / 7.0
        } else {
            val totalExp = kotlin.math.abs(expenses.sumOf { it.amount })
            // When no expense falls in the window, this is the mean size of each expense row
            // instead: three rows totalling 90 give 30.
            totalExp / (expenses.size.toDouble().coerceAtLeast(1.0))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Works like weeklyOutflow over 30 days: 600 spent in the window gives 20 per day, and with
     * nothing in the window it gives the mean row size.
     */
    val avgDailySpending: StateFlow<Double> = combine(transactions, MutableStateFlow(Unit)) { txs, _ ->
        val expenses = txs.filter { it.amount < 0 }
        if (expenses.isEmpty()) return@combine 0.0
        
        val now = System.currentTimeMillis()
        val thirtyDaysAgo = now - 30L * 24 * 60 * 60 * 1000
        val recentRecords = expenses.filter { it.timestamp >= thirtyDaysAgo }
        if (recentRecords.isNotEmpty()) {
            kotlin.math.abs(recentRecords.sumOf { it.amount }) / 30.0
        } else {
            val totalExp = kotlin.math.abs(expenses.sumOf { it.amount })
            totalExp / (expenses.size.toDouble().coerceAtLeast(1.0))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * Income 1000 and expense 250 give 75. Expense above income is clamped to 0, and zero income
     * returns 0 rather than dividing by zero.
     */
    val savingsRate: StateFlow<Double> = combine(totalIncome, totalExpense) { inc, exp ->
        if (inc <= 0.0) 0.0 else ((inc - exp) / inc * 100.0).coerceAtLeast(0.0)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    /**
     * The calendar uses the device default time zone, and the current month is fixed when
     * transactions last emitted, not when the value is read.
     */
    val trendPercentage: StateFlow<Double> = combine(transactions, MutableStateFlow(Unit)) { txs, _ ->
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        cal.timeInMillis = now
        val currentMonth = cal.get(Calendar.MONTH)
        val currentYear = cal.get(Calendar.YEAR)

        // add moves the year too, so in January this gives December of the previous year, and it
        // clamps the day, so on March 31 it gives February. That is why lastMonthYear is read after
        // the add instead of being copied from currentYear.
        cal.add(Calendar.MONTH, -1)
        val lastMonth = cal.get(Calendar.MONTH)
        val lastMonthYear = cal.get(Calendar.YEAR)

        // Sums the absolute amount of every transaction in the month, income included. A
        // timestamp of zero or less counts as now, so such a row lands in the current month.
        val currentMonthExpenses = txs.filter { 
            val tCal = Calendar.getInstance(); tCal.timeInMillis = if (it.timestamp > 0L) it.timestamp else now
            tCal.get(Calendar.MONTH) == currentMonth && tCal.get(Calendar.YEAR) == currentYear
        }.sumOf { kotlin.math.abs(it.amount) }

        val previousMonthExpenses = txs.filter { 
            val tCal = Calendar.getInstance(); tCal.timeInMillis = if (it.timestamp > 0L) it.timestamp else now
            tCal.get(Calendar.MONTH) == lastMonth && tCal.get(Calendar.YEAR) == lastMonthYear
        }.sumOf { kotlin.math.abs(it.amount) }

        // Without a previous month to compare, any spend this month reads as +100 and none reads
        // as 0. Otherwise 150 against 100 gives +50, and 50 against 100 gives -50.
        if (previousMonthExpenses <= 0.0) {
            if (currentMonthExpenses > 0) 100.0 else 0.0
        } else {
            ((currentMonthExpenses - previousMonthExpenses) / previousMonthExpenses) * 100.0
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    // =========================================================================
    // UI INPUT TRACKING STATE
    // =========================================================================
    private val _titleText = MutableStateFlow<String>("")
    val titleText: StateFlow<String> = _titleText.asStateFlow()

    /**
     * The default text includes the time, while setSelectedDate(Long) writes only the day, so the
     * label format depends on which path set it.
     */
    private val _selectedDateText = MutableStateFlow<String>(formatCurrentInputDate())
    val selectedDateText: StateFlow<String> = _selectedDateText.asStateFlow()

    /**
     * The timestamp saved with a transaction comes from here, not from the displayed text.
     */
    private val _selectedDateMillis = MutableStateFlow<Long>(System.currentTimeMillis())

    private val _ocrState = MutableStateFlow<OcrUiState>(OcrUiState.Idle)
    val ocrState: StateFlow<OcrUiState> = _ocrState.asStateFlow()

    /**
     * The amount is kept as typed text, starting at "0", and saveExpense parses it.
     */
    private val _inputAmount = MutableStateFlow<String>("0")
    val inputAmount: StateFlow<String> = _inputAmount.asStateFlow()

    private val _selectedCategory = MutableStateFlow<String>("Food & Drink")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _selectedPaymentMethod = MutableStateFlow<String>("Cash")
    val selectedPaymentMethod: StateFlow<String> = _selectedPaymentMethod.asStateFlow()

    private val _noteText = MutableStateFlow<String>("")
    val noteText: StateFlow<String> = _noteText.asStateFlow()

    private val _isScanning = MutableStateFlow<Boolean>(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _scannedMerchant = MutableStateFlow<String>("")
    val scannedMerchant: StateFlow<String> = _scannedMerchant.asStateFlow()

    private val _scannedAmount = MutableStateFlow<String>("")
    val scannedAmount: StateFlow<String> = _scannedAmount.asStateFlow()

    private val _scannedDate = MutableStateFlow<String>("")
    val scannedDate: StateFlow<String> = _scannedDate.asStateFlow()

    private val _scannedCategory = MutableStateFlow<String>("")
    val scannedCategory: StateFlow<String> = _scannedCategory.asStateFlow()

    private val _userName = MutableStateFlow<String>("")
    val userName: StateFlow<String> = _userName.asStateFlow()

    private val _userEmail = MutableStateFlow<String>("")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _userPhone = MutableStateFlow<String>("")
    val userPhone: StateFlow<String> = _userPhone.asStateFlow()

    private val _currencyPreference = MutableStateFlow<String>("USD ($)")
    val currencyPreference: StateFlow<String> = _currencyPreference.asStateFlow()

    /**
     * Pairing with a constant flow just maps each preference change, and "$" shows until the first
     * mapping arrives.
     */
    val currencySymbol: StateFlow<String> = combine(_currencyPreference, MutableStateFlow(Unit)) { pref, _ ->
        extractCurrencySymbol(pref)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "$")

    private val _isNotificationEnabled = MutableStateFlow<Boolean>(true)
    val isNotificationEnabled: StateFlow<Boolean> = _isNotificationEnabled.asStateFlow()

    /**
     * Creating the channel comes first, so a warning can post as soon as data arrives.
     * loadProfileFromPreferences sets the active user synchronously before the coroutine below
     * runs.
     */
    init {
        createNotificationChannel()
        loadProfileFromPreferences()

        viewModelScope.launch {
            // Without a stored uid, nothing is claimed and no welcome message is added here.
            val activeId = loadStoredUserId() ?: ""
            if (activeId.isNotEmpty()) {
                repository.claimLegacyData(activeId)
                ensureWelcomeMessage(activeId)
            }
        }
    }

    /**
     * The checks run in order and the first match wins, so "CAD (C$)" gives "C$", and anything
     * without a listed mark, such as "USD ($)", gives "$".
     */
    private fun extractCurrencySymbol(pref: String): String {
        return when {
            pref.contains("₹") -> "₹"
            pref.contains("€") -> "€"
            pref.contains("£") -> "£"
            pref.contains("C$") -> "C$"
            else -> "$"
        }
    }

    /**
     * Returns null when no uid has been stored in this preference file, and callers treat that as
     * no signed-in user.
     */
    private fun loadStoredUserId(): String? {
        val sharedPref = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", android.content.Context.MODE_PRIVATE)
        return sharedPref.getString("current_user_uid", null)
    }

    /**
     * Local preferences fill the fields straight away, and the remote profile, when one is found,
     * then overrides each field it has non-empty.
     */
    fun loadProfileFromPreferences() {
        val sharedPref = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", android.content.Context.MODE_PRIVATE)
        _userName.value = sharedPref.getString("registered_name", "User") ?: "User"
        _userEmail.value = sharedPref.getString("registered_email", "") ?: ""
        _userPhone.value = sharedPref.getString("registered_phone", "") ?: ""
        _currencyPreference.value = sharedPref.getString("currency_preference", "USD ($)") ?: "USD ($)"
        _isNotificationEnabled.value = sharedPref.getBoolean("notifications_enabled", true)
        
        // Update active user scope
        val activeId = loadStoredUserId()
        // The user scope is switched only for a stored uid, so a missing uid leaves _activeUserId
        // as it was.
        if (activeId != null) {
            _activeUserId.value = activeId
            currentLoadedUserId = activeId
            
            // Perform asynchronous database data ownership claim and remote profile sync
            viewModelScope.launch {
                repository.claimLegacyData(activeId)
                // fetchProfile is awaited after claimLegacyData finishes, and a null result leaves
                // the local values alone.
                val remoteProfile = MongoDBManager.fetchProfile(activeId)
                if (remoteProfile != null) {
                    val rName = remoteProfile.getString("name") ?: ""
                    val rEmail = remoteProfile.getString("email") ?: ""
                    val rPhone = remoteProfile.getString("phone") ?: ""
                    val rCurrency = remoteProfile.getString("currency") ?: ""
                    
                    if (rName.isNotEmpty()) _userName.value = rName
                    if (rEmail.isNotEmpty()) _userEmail.value = rEmail
                    if (rPhone.isNotEmpty()) _userPhone.value = rPhone
                    if (rCurrency.isNotEmpty()) _currencyPreference.value = rCurrency
                    
                    // All four current values are written back, including ones the remote profile
                    // left unchanged.
                    sharedPref.edit().apply {
                        putString("registered_name", _userName.value)
                        putString("registered_email", _userEmail.value)
                        putString("registered_phone", _userPhone.value)
                        putString("currency_preference", _currencyPreference.value)
                        apply()
                    }
                }
            }
        }
    }

    /**
     * State and preferences change at once, and the remote write is launched only when a uid is
     * stored.
     */
    fun updateProfile(name: String, email: String, phone: String) {
        _userName.value = name
        _userEmail.value = email
        _userPhone.value = phone
        
        val sharedPref = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", android.content.Context.MODE_PRIVATE)
        sharedPref.edit().apply {
            putString("registered_name", name)
            putString("registered_email", email)
            putString("registered_phone", phone)
            apply()
        }

        // The uid is read again from preferences rather than from _activeUserId, so the remote
        // target is whatever is stored at call time.
        val activeId = loadStoredUserId()
        if (activeId != null) {
            viewModelScope.launch {
                updateProfile(activeId, name, email, phone)
            }
        }
    }

    // =========================================================================
    // REMOTE SYNC
    // =========================================================================
    fun syncLocalDataFromRemote(userId: String) {
        // The user scope switches before any await, so the UI starts showing this user's local
        // rows while the remote work continues. Any failure along the way is printed and the
        // remaining steps are skipped.
        viewModelScope.launch {
            try {
                _activeUserId.value = userId
                currentLoadedUserId = userId
                repository.claimLegacyData(userId)

                // Pulling before pushing means the push sends back the merged local set. The
                // welcome check comes last, so an existing remote chat history that has just been
                // merged prevents a duplicate greeting.
                refreshLocalDataFromRemote(userId)
                pushLocalSnapshotToRemote(userId)
                ensureWelcomeMessage(userId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Calling this again for the same user while the loop runs does nothing. Calling it for a
     * different user cancels the old loop first.
     */
    fun startRealtimeSync(userId: String) {
        if (activeRealtimeUserId == userId && realtimeSyncJob?.isActive == true) return

        realtimeSyncJob?.cancel()
        activeRealtimeUserId = userId
        // A failed refresh is printed and retried after the pause. If the job is cancelled
        // mid-refresh, the caught exception is swallowed but delay then throws on the cancelled
        // job, so the loop still ends.
        realtimeSyncJob = viewModelScope.launch {
            while (isActive) {
                try {
                    refreshLocalDataFromRemote(userId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(realtimeSyncIntervalMs)
            }
        }
    }

    /**
     * Clearing activeRealtimeUserId lets a later start for the same user launch a new loop.
     */
    fun stopRealtimeSync() {
        realtimeSyncJob?.cancel()
        realtimeSyncJob = null
        activeRealtimeUserId = null
    }

    /**
     * All four snapshots are fetched before anything is applied, and the profile is applied even
     * when the lists are empty.
     */
    private suspend fun refreshLocalDataFromRemote(userId: String) {
        val remoteProfile = MongoDBManager.fetchProfile(userId)
        val remoteTxs = MongoDBManager.fetchTransactionsSnapshot(userId)
        val remoteBudgets = MongoDBManager.fetchBudgetsSnapshot(userId)
        val remoteMessages = MongoDBManager.fetchChatMessagesSnapshot(userId)

        applyRemoteProfile(remoteProfile)
        // A null or empty remote list skips its merge, so an empty remote store never clears local
        // rows.
        if (!remoteTxs.isNullOrEmpty()) {
            repository.mergeRemoteTransactions(userId, remoteTxs)
        }
        if (!remoteBudgets.isNullOrEmpty()) {
            repository.mergeRemoteBudgets(userId, remoteBudgets)
        }
        if (!remoteMessages.isNullOrEmpty()) {
            repository.mergeRemoteMessages(userId, remoteMessages)
        }
    }

    /**
     * Each list is a one-time snapshot taken with first(), and each row is re-tagged with userId
     * before upload.
     */
    private suspend fun pushLocalSnapshotToRemote(userId: String) {
        val localTxs = repository.getTransactions(userId).first()
        localTxs.forEach { tx -> MongoDBManager.syncTransaction(userId, tx.copy(userId = userId)) }

        val localBudgets = repository.getBudgets(userId).first()
        localBudgets.forEach { budget -> MongoDBManager.syncBudget(userId, budget.copy(userId = userId)) }

        // Rows still flagged as analyzing are left out, and the rest are sent with the flag
        // cleared.
        val localMessages = repository.getMessages(userId).first().filterNot { it.isAnalyzing }
        localMessages.forEach { msg -> MongoDBManager.syncChatMessage(userId, msg.copy(userId = userId, isAnalyzing = false)) }
    }

    /**
     * Runs only when the user has no local messages, so calling it repeatedly adds at most one
     * greeting.
     */
    private suspend fun ensureWelcomeMessage(userId: String) {
        val localMessages = repository.getMessages(userId).first()
        if (localMessages.isNotEmpty()) return

        val welcomeMsg = ChatMessage(userId = userId, role = "assistant", content = "Hello! I'm your premium personal wealth advisor. What would you like to know?")
        val localId = repository.insertMessage(welcomeMsg)
        // The remote copy carries the local row id returned by the insert, so later syncs of that
        // message address the same record.
        MongoDBManager.syncChatMessage(userId, welcomeMsg.copy(id = localId.toInt(), userId = userId))
    }

    /**
     * A null profile changes nothing. Otherwise only non-empty remote fields overwrite state and
     * preferences, so a blank remote phone keeps the local one.
     */
    private fun applyRemoteProfile(remoteProfile: org.bson.Document?) {
        if (remoteProfile == null) return

        val rName = remoteProfile.getString("name") ?: ""
        val rEmail = remoteProfile.getString("email") ?: ""
        val rPhone = remoteProfile.getString("phone") ?: ""
        val rCurrency = remoteProfile.getString("currency") ?: ""

        if (rName.isNotEmpty()) _userName.value = rName
        if (rEmail.isNotEmpty()) _userEmail.value = rEmail
        if (rPhone.isNotEmpty()) _userPhone.value = rPhone
        if (rCurrency.isNotEmpty()) _currencyPreference.value = rCurrency

        // Only the fields that changed are written, unlike loadProfileFromPreferences, which
        // rewrites all four.
        val sharedPref = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", android.content.Context.MODE_PRIVATE)
        sharedPref.edit().apply {
            if (rName.isNotEmpty()) putString("registered_name", rName)
            if (rEmail.isNotEmpty()) putString("registered_email", rEmail)
            if (rPhone.isNotEmpty()) putString("registered_phone", rPhone)
            if (rCurrency.isNotEmpty()) putString("currency_preference", rCurrency)
            apply()
        }
    }

    /**
     * currencySymbol follows automatically because it is derived from _currencyPreference.
     */
    fun updateCurrency(currency: String) {
        _currencyPreference.value = currency
        val sharedPref = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", android.content.Context.MODE_PRIVATE)
        sharedPref.edit().apply {
            putString("currency_preference", currency)
            apply()
        }

        val activeId = loadStoredUserId()
        if (activeId != null) {
            viewModelScope.launch {
                updateCurrency(activeId, currency)
            }
        }
    }

    /**
     * The setting is only local and is checked by maybeShowBudgetWarning each time before posting.
     */
    fun toggleNotifications(enabled: Boolean) {
        _isNotificationEnabled.value = enabled
        val sharedPref = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", android.content.Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("notifications_enabled", enabled).apply()
    }

    // =========================================================================
    // ACTIONS & INPUT HANDLERS
    // =========================================================================
    fun appendInputDigit(char: String) {
        // Keypad input: "0" then "5" gives "5", "0" then "." gives "0.", and a second "." is
        // ignored.
        val current = _inputAmount.value
        if (current == "0" && char != ".") {
            _inputAmount.value = char
        } else {
            if (char == "." && current.contains(".")) return
            // The cap counts characters, including the dot, so "1234.567" (8 characters) accepts
            // no more digits.
            val limitLength = 8
            if (current.length < limitLength) {
                _inputAmount.value = current + char
            }
        }
    }

    fun removeLastInputDigit() {
        val current = _inputAmount.value
        // Deleting the last character falls back to "0", so "5" becomes "0", and "0." becomes "0"
        // by dropping the dot.
        if (current.length <= 1) {
            _inputAmount.value = "0"
        } else {
            _inputAmount.value = current.dropLast(1)
        }
    }

    /**
     * Category and payment method are left as they were, so the next entry starts with the same
     * picks.
     */
    fun clearInput() {
        _inputAmount.value = "0"
        _noteText.value = ""
        _titleText.value = ""
        _selectedDateMillis.value = System.currentTimeMillis()
        _selectedDateText.value = formatCurrentInputDate()
        _ocrState.value = OcrUiState.Idle
    }

    fun setTitle(title: String) {
        _titleText.value = title
    }

    fun setSelectedDate(date: String) {
        _selectedDateText.value = date
    }

    /**
     * Sets both the timestamp and its text. The text carries only the day, so the saved timestamp
     * keeps the time of day given here.
     */
    fun setSelectedDate(dateMillis: Long) {
        _selectedDateMillis.value = dateMillis
        _selectedDateText.value = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date(dateMillis))
    }

    fun setOcrState(state: OcrUiState) {
        _ocrState.value = state
    }

    fun prefillFromOcr(parsedMerchant: String, parsedAmount: Double, parsedDate: String, rawOcr: String, suggestedCategory: String) {
        _titleText.value = parsedMerchant
        // A zero or negative parse resets the amount to "0". The keypad length cap is not applied
        // to this text.
        _inputAmount.value = if (parsedAmount > 0) parsedAmount.toString() else "0"
        // Only the text changes. The timestamp saved with the transaction stays whatever
        // _selectedDateMillis holds, as with setSelectedDate(String).
        _selectedDateText.value = parsedDate
        _noteText.value = rawOcr
        _selectedCategory.value = suggestedCategory
    }

    fun setCategory(category: String) {
        _selectedCategory.value = category
    }

    fun setPaymentMethod(method: String) {
        _selectedPaymentMethod.value = method
    }

    fun setNote(note: String) {
        _noteText.value = note
    }

    fun saveExpense(onSuccess: () -> Unit) {
        // Text that does not parse counts as 0, and a non-positive amount returns without calling
        // onSuccess or clearing the form.
        val amountVal = _inputAmount.value.toDoubleOrNull() ?: 0.0
        if (amountVal <= 0.0) return

        viewModelScope.launch {
            val userId = loadStoredUserId() ?: ""
            // Only the exact picker label "Income" makes a positive row, and every other category
            // is stored as a negative expense.
            val isIncome = _selectedCategory.value == "Income"
            val titleToUse = if (_titleText.value.trim().isEmpty()) {
                if (isIncome) "Income" else "Expense: ${_selectedCategory.value}"
            } else {
                _titleText.value
            }

            // Income is saved with a positive sign and expenses with a negative one, which is how
            // every metric above tells them apart.
            val finalAmount = if (isIncome) amountVal else -amountVal
            val tx = Transaction(
                userId = userId,
                title = titleToUse,
                amount = finalAmount,
                category = mapInputCategoryToDatabase(_selectedCategory.value),
                date = _selectedDateText.value,
                timestamp = _selectedDateMillis.value,
                note = _noteText.value,
                paymentMethod = _selectedPaymentMethod.value
            )

            // The row is stored before the budget step, so liveBudgetSpent below already counts
            // this expense.
            val localId = repository.insertTransaction(tx)
            val finalTx = tx.copy(id = localId.toInt())
            // With no stored uid the row stays local under userId "" and is not mirrored remotely.
            if (userId.isNotEmpty()) {
                MongoDBManager.syncTransaction(userId, finalTx)
            }

            // The budget name comes from the input label, so "Food & Drink" is stored as Dining
            // but charged to the Groceries budget, which matches how realtimeBudgets maps Dining.
            if (!isIncome) {
                AnalyticsManager.logExpenseAdded(amountVal, _selectedCategory.value)
                val budgetCategory = mapInputCategoryToBudget(_selectedCategory.value)
                // The budget is found by its budget-side name. An existing budget has spentAmount
                // set to the live spend of its category, this expense included, so deleted rows no
                // longer count. Otherwise a new budget starts with a suggested limit and this
                // expense as spent.
                val currentBudget = repository.getBudgets(userId).first().find { it.category == budgetCategory }
                val updatedBudget = if (currentBudget != null) {
                    currentBudget.copy(spentAmount = liveBudgetSpent(userId, budgetCategory))
                } else {
                    val dynamicLimit = suggestedBudgetLimit(budgetCategory, amountVal)
                    AnalyticsManager.logBudgetCreated(dynamicLimit)
                    Budget(
                        userId = userId,
                        category = budgetCategory,
                        limitAmount = dynamicLimit,
                        spentAmount = amountVal
                    )
                }

                // The budget is written and synced before the check, and the warning uses the
                // recomputed spend, so it reflects every stored expense in that category.
                repository.insertBudget(updatedBudget)
                if (userId.isNotEmpty()) {
                    MongoDBManager.syncBudget(userId, updatedBudget)
                }
                maybeShowBudgetWarning(updatedBudget)
            } else {
                AnalyticsManager.logIncomeAdded(amountVal)
            }

            // The form resets and onSuccess runs only after the local and remote writes have
            // returned.
            clearInput()
            onSuccess()
        }
    }

    fun deleteTransaction(transactionId: Int) {
        viewModelScope.launch {
            // Only the transaction row is removed, and realtimeBudgets recomputes spend from the
            // remaining rows.
            repository.deleteTransactionById(transactionId)
            val userId = loadStoredUserId()
            if (userId != null) {
                MongoDBManager.deleteTransaction(userId, transactionId)
            }
        }
    }

    fun saveScannedExpense(onSuccess: () -> Unit) {
        // Only "$" is stripped, so text with another symbol or a thousands comma fails to parse
        // and returns without calling onSuccess.
        val amountVal = _scannedAmount.value.replace("$", "").toDoubleOrNull() ?: return
        viewModelScope.launch {
            val userId = loadStoredUserId() ?: ""
            // Scanned expenses always use "Groceries" as both the stored category and the budget.
            // timestamp is left to the Transaction default.
            val tx = Transaction(
                userId = userId,
                title = _scannedMerchant.value,
                amount = -amountVal,
                category = "Groceries",
                date = formatCurrentInputDate(),
                note = "AI scanned from paper receipt",
                paymentMethod = _selectedPaymentMethod.value
            )

            // Unlike saveExpense, the form is not cleared afterwards, and the date text is the
            // current time rather than the selected date.
            val localId = repository.insertTransaction(tx)
            val finalTx = tx.copy(id = localId.toInt())
            if (userId.isNotEmpty()) {
                MongoDBManager.syncTransaction(userId, finalTx)
            }
            AnalyticsManager.logExpenseAdded(amountVal, "Groceries")
            
            // The same recompute-or-create step as in saveExpense, fixed to the Groceries budget.
            val currentBudget = repository.getBudgets(userId).first().find { it.category == "Groceries" }
            val updatedBudget = if (currentBudget != null) {
                currentBudget.copy(spentAmount = liveBudgetSpent(userId, "Groceries"))
            } else {
                val dynamicLimit = suggestedBudgetLimit("Groceries", amountVal)
                AnalyticsManager.logBudgetCreated(dynamicLimit)
                Budget(
                    userId = userId,
                    category = "Groceries",
                    limitAmount = dynamicLimit,
                    spentAmount = amountVal
                )
            }
            
            // The budget is saved and checked for a warning before onSuccess runs.
            repository.insertBudget(updatedBudget)
            if (userId.isNotEmpty()) {
                MongoDBManager.syncBudget(userId, updatedBudget)
            }
            maybeShowBudgetWarning(updatedBudget)
            onSuccess()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            notificationChannelId,
            notificationChannelName,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Alerts when spending gets close to a budget limit."
        }

        val manager = getApplication<Application>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun maybeShowBudgetWarning(budget: Budget) {
        // Warnings are skipped when switched off, for budgets without a positive limit (which also
        // avoids dividing by zero), and for the Income budget.
        if (!_isNotificationEnabled.value || budget.limitAmount <= 0.0 || budget.category == "Income") return

        // 170 spent of 200 gives 0.85 and a "warning". 210 of 200 gives 1.05 and an "exceeded"
        // title.
        val usageRatio = budget.spentAmount / budget.limitAmount
        if (usageRatio < budgetWarningThreshold) return

        val context = getApplication<Application>()
        // From Android 13 (API 33) posting needs the POST_NOTIFICATIONS runtime grant, and without
        // it the warning is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val canNotify = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!canNotify) return
        }

        // Truncates toward zero, so 0.859 shows as 85%.
        val usedPercent = (usageRatio * 100).toInt()
        val title = if (usageRatio >= 1.0) "${budget.category} budget exceeded" else "${budget.category} budget warning"
        val symbol = extractCurrencySymbol(_currencyPreference.value)
        // Amounts are rounded to whole units with the default locale's formatting, for example
        // "$170 spent of $200 (85%)."
        val message = "$symbol${String.format("%.0f", budget.spentAmount)} spent of $symbol${String.format("%.0f", budget.limitAmount)} (${usedPercent}%)."

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE sets the mutability that Android 12 and later require, and the fixed
        // request code 0 means every warning shares one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // The id comes from the category name, so a new warning for the same category replaces the
        // earlier one instead of stacking.
        NotificationManagerCompat.from(context).notify(budget.category.hashCode(), notification)
    }

    /**
     * Local tables are cleared for the stored user, or for "" when none is stored, before the
     * remote reset.
     */
    fun resetData() {
        viewModelScope.launch {
            val userId = loadStoredUserId() ?: ""
            repository.clearAllTransactions(userId)
            repository.clearAllMessages(userId)
            repository.clearAllBudgets(userId)
            if (userId.isNotEmpty()) {
                MongoDBManager.resetUserData(userId)
            }
            
            // A fresh greeting is always inserted after the reset, so the chat is never left
            // empty.
            val welcomeMsg = ChatMessage(
                userId = userId,
                role = "assistant",
                content = "Hello! I'm your premium personal wealth advisor. What would you like to know?"
            )
            val localId = repository.insertMessage(welcomeMsg)
            if (userId.isNotEmpty()) {
                MongoDBManager.syncChatMessage(userId, welcomeMsg.copy(id = localId.toInt(), userId = userId))
            }
        }
    }

    // =========================================================================
    // AI ASSISTANT & GEMINI API
    // =========================================================================
    fun sendMessage(text: String) {
        // Blank or whitespace-only input is dropped before anything is stored.
        if (text.trim().isEmpty()) return
        viewModelScope.launch {
            val userId = loadStoredUserId() ?: ""
            AnalyticsManager.logAiChatUsed()
            val userMsg = ChatMessage(userId = userId, role = "user", content = text)
            val userMsgId = repository.insertMessage(userMsg)
            if (userId.isNotEmpty()) {
                MongoDBManager.syncChatMessage(userId, userMsg.copy(id = userMsgId.toInt(), userId = userId))
            }

            // This placeholder is stored only locally and never synced. It is removed by
            // removeAnalyzingMessages once an answer exists.
            val analyzingMsg = ChatMessage(userId = userId, role = "assistant", content = "Analyzing transaction patterns...", isAnalyzing = true)
            repository.insertMessage(analyzingMsg)

            // queryGemini already catches its own request failures, so this catch covers anything
            // thrown outside them.
            val aiResponse = try {
                queryGemini(text)
            } catch (e: Exception) {
                fallbackAIAnswer(text)
            }
            // The placeholder is removed before the answer is inserted, so the list never shows
            // both at once.
            repository.removeAnalyzingMessages(userId)
            val responseMsg = ChatMessage(userId = userId, role = "assistant", content = aiResponse)
            val responseMsgId = repository.insertMessage(responseMsg)
            if (userId.isNotEmpty()) {
                MongoDBManager.syncChatMessage(userId, responseMsg.copy(id = responseMsgId.toInt(), userId = userId))
            }
        }
    }

    /**
     * The request runs on the IO dispatcher, and every path returns text rather than throwing for
     * a failed call.
     */
    private suspend fun queryGemini(prompt: String): String = withContext(Dispatchers.IO) {
        val apiKey = "MY_GEMINI_API_KEY"
        // When apiKey is empty or equals this literal, no request is made and the local fallback
        // answers.
        if (apiKey.isEmpty() || apiKey == "MY_GEMINI_API_KEY") {
            return@withContext fallbackAIAnswer(prompt)
        }

        val systemContext = "You are FinSight AI, a premium personal wealth advisor. Keep answers concise, actionable, elegant, and formatted with clean terminology. Speak to tech-savvy investors. Always speak with absolute financial authority. If asked about saving, suggest setting boundaries on highest categories like Dining or Shopping."

        // The persona text goes in as systemInstruction, separate from the user's prompt, which is
        // the only content turn, so no earlier chat history is sent.
        val requestBody = GenerateContentRequest(
            contents = listOf(
                Content(
                    parts = listOf(Part(text = prompt))
                )
            ),
            systemInstruction = Content(
                parts = listOf(Part(text = systemContext))
            )
        )

        try {
            val response = RetrofitClient.service.generateContent(apiKey, requestBody)
            // Only the first part of the first candidate is used, and a null anywhere along that
            // chain gives the apology text.
            response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text 
                ?: "I apologize, I'm experiencing a high volume of requests. Try again in a moment."
        } catch (e: Exception) {
            fallbackAIAnswer(prompt)
        }
    }

    /**
     * Builds an answer from current StateFlow values. With no collector attached these still hold
     * their initial values, such as an empty transaction list.
     */
    private fun fallbackAIAnswer(prompt: String): String {
        val query = prompt.lowercase(Locale.ROOT)
        val txs = transactions.value
        val expenses = txs.filter { it.amount < 0 }
        val sym = extractCurrencySymbol(_currencyPreference.value)
        val totalExpenseAmount = expenses.sumOf { kotlin.math.abs(it.amount) }
        val topCategory = categoryBreakdown.value.firstOrNull()
        // Expenses are negative, so the minimum amount is the largest outflow: -120 wins over -40.
        val biggestExpense = expenses.minByOrNull { it.amount }
        val currentSavingsRate = savingsRate.value
        val currentTrend = trendPercentage.value

        // With no expense rows every branch below would have nothing to report, so this message
        // returns first.
        if (expenses.isEmpty()) {
            return "I do not have enough transaction data yet. Add a few expenses and income entries, then I can summarize your top categories, savings rate, and monthly trend in real time."
        }

        if (query.contains("save") || query.contains("how can i")) {
            val savingsTarget = (topCategory?.amount ?: totalExpenseAmount) * 0.15
            val categoryName = topCategory?.category ?: "your top category"
            val baseAmount = topCategory?.amount ?: totalExpenseAmount
            return "Based on your real transactions, **${categoryName}** is your biggest expense area at **${sym}${String.format("%.0f", baseAmount)}**. Reducing it by 15% can free about **${sym}${String.format("%.0f", savingsTarget)}** this period."
        }

        if (query.contains("where did") || query.contains("most") || query.contains("spend")) {
            val spendTitle = biggestExpense?.title ?: topCategory?.category ?: "your top expense"
            val spendAmount = biggestExpense?.let { kotlin.math.abs(it.amount) } ?: topCategory?.amount ?: totalExpenseAmount
            val categoryName = topCategory?.category ?: "Uncategorized"
            val categoryAmount = topCategory?.amount ?: totalExpenseAmount
            return "Your largest tracked outflow is **${spendTitle}** at **${sym}${String.format("%.2f", spendAmount)}**. Your highest category is **${categoryName}** with **${sym}${String.format("%.2f", categoryAmount)}** spent."
        }

        // The sign comes from trendPercentage: -12.34 reads as "down 12.3%".
        if (query.contains("compare") || query.contains("month")) {
            val trendSign = if (currentTrend >= 0) "up" else "down"
            return "Your current month balance trend is **${trendSign} ${String.format("%.1f", kotlin.math.abs(currentTrend))}%** versus last month. Your live savings rate is **${String.format("%.1f", currentSavingsRate)}%** based on income and expenses recorded so far."
        }

        if (query.contains("budget") || query.contains("tips")) {
            // Picks the budget with the highest spent-to-limit ratio, and a budget without a
            // positive limit is skipped to avoid dividing by zero.
            val risky = realtimeBudgets.value.filter { it.limitAmount > 0 }.maxByOrNull { it.spentAmount / it.limitAmount }
            if (risky != null) {
                val progress = (risky.spentAmount / risky.limitAmount) * 100.0
                val remaining = (risky.limitAmount - risky.spentAmount).coerceAtLeast(0.0)
                return "Budget tip:\n1. **${risky.category}** is ${String.format("%.0f", progress)}% used.\n2. Keep the next expense in this category below **${sym}${String.format("%.0f", remaining)}** to stay inside your current limit."
            }
            val topCategoryName = topCategory?.category ?: "main expense"
            return "Budget tip:\n1. Create limits for your top category, **${topCategoryName}**.\n2. Review expenses above your average transaction size before adding new discretionary spending."
        }

        return "Your live scorecard shows **${sym}${String.format("%.2f", totalExpenseAmount)}** in tracked expenses, **${topCategory?.category ?: "no category"}** as the main spending area, and a savings rate of **${String.format("%.1f", currentSavingsRate)}%**."
    }

    /**
     * Reads the cached transactions value, which may lag the repository, and sums the current
     * spend already charged to this budget name.
     */
    private fun suggestedBudgetLimit(category: String, newAmount: Double): Double {
        val currentSpend = transactions.value
            .filter { it.amount < 0 && mapTransactionCategoryToBudget(it.category) == category }
            .sumOf { kotlin.math.abs(it.amount) }

        // Current spend is never negative, so the basis is always at least newAmount.
        val basis = (currentSpend + newAmount).coerceAtLeast(newAmount)
        // A quarter of headroom, rounded up to the next multiple of 50: 240 × 1.25 = 300 gives
        // 300, and 100 × 1.25 = 125 gives 150.
        return kotlin.math.ceil((basis * 1.25) / 50.0) * 50.0
    }

    /** The stored rows' spend in one budget category, summed as realtimeBudgets sums it. */
    private suspend fun liveBudgetSpent(userId: String, category: String): Double =
        repository.getTransactions(userId).first()
            .filter { it.amount < 0 && mapTransactionCategoryToBudget(it.category) == category }
            .sumOf { kotlin.math.abs(it.amount) }

    /**
     * The format includes hour, minute and AM/PM in the default locale, unlike the day-only text
     * from setSelectedDate(Long).
     */
    private fun formatCurrentInputDate(): String {
        return SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault()).format(Date())
    }

    /**
     * Turns picker labels into stored names: "Food & Drink" becomes Dining, "Transport" becomes
     * Travel, and "Leisure" becomes Entertainment. Unknown labels are trimmed and kept, and blank
     * becomes "Other".
     */
    private fun mapInputCategoryToDatabase(inputCat: String): String {
        return when (inputCat) {
            "Income" -> "Income"
            "Food & Drink" -> "Dining"
            "Transport" -> "Travel"
            "Utilities" -> "Utilities"
            "Shopping" -> "Shopping"
            "Leisure" -> "Entertainment"
            else -> inputCat.trim().ifEmpty { "Other" }
        }
    }

    /**
     * Must stay in step with mapTransactionCategoryToBudget applied to the stored name, or
     * saveExpense would update a different budget than realtimeBudgets shows. For example,
     * "Shopping" is stored as Shopping and also maps to Subscriptions.
     */
    private fun mapInputCategoryToBudget(inputCat: String): String {
        return when (inputCat) {
            "Income" -> "Income"
            "Food & Drink" -> "Groceries"
            "Transport" -> "Utilities"
            "Utilities" -> "Utilities"
            "Shopping" -> "Subscriptions"
            "Leisure" -> "Entertainment"
            // Stored names offered by the categories list, such as "Dining", map as their rows do.
            else -> mapTransactionCategoryToBudget(inputCat.trim().ifEmpty { "Other" })
        }
    }

    /**
     * Folds both picker labels and stored names into budget names, so Dining and Food & Drink both
     * become Groceries. Any name not listed passes through unchanged as its own budget.
     */
    private fun mapTransactionCategoryToBudget(category: String): String {
        return when (category) {
            "Income" -> "Income"
            "Food & Drink" -> "Groceries"
            "Travel" -> "Utilities"
            "Subscriptions" -> "Subscriptions"
            "Transport" -> "Utilities"
            "Utilities" -> "Utilities"
            "Shopping" -> "Subscriptions"
            "Groceries" -> "Groceries"
            "Entertainment" -> "Entertainment"
            "Leisure" -> "Entertainment"
            "Dining" -> "Groceries"
            else -> category
        }
    }
}
