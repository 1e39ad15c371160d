/*
 * Drives a financial calculator screen: it holds the text inputs for seven calculation types,
 * turns the chosen type's inputs into a WolframAlpha query, and sends it through
 * WolframRepository. Each successful answer is stored in a Room database under the signed-in user
 * and then pushed to MongoDBManager. The user id is read from shared preferences into
 * _activeUserId, and calculationHistory follows that id, switching its Room query whenever the id
 * changes. refreshActiveUser must run whenever the signed-in user changes, both to update that id
 * and to reconcile local and cloud records.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.example.data.local.AppDatabase
import com.example.data.model.Calculation
import com.example.data.remote.MongoDBManager
import com.example.data.repository.WolframRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CalculatorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each instance of this ViewModel builds its own Room database handle; the registered
     * migration carries an existing version-3 schema to version 4.
     */
    private val db = Room.databaseBuilder(
        application,
        AppDatabase::class.java,
        "finsight_ai_database"
    ).addMigrations(AppDatabase.MIGRATION_3_4)
     .build()

    /**
     * Every local read and write below, including claiming, merging and clearing, goes through
     * this repository.
     */
    private val repository = WolframRepository(db.calculationDao())

    // Current active user ID derived from authentication layer preferences
    private val _activeUserId = MutableStateFlow("")
    
    /**
     * Init runs after _activeUserId is set up but before the properties declared below it; this is
     * safe only because refreshActiveUser touches nothing but _activeUserId, the repository and
     * viewModelScope.
     */
    init {
        refreshActiveUser()
    }

    /**
     * Preferences are read on every call rather than cached, and this returns null when no user id
     * is stored.
     */
    private fun getActiveUserId(): String? {
        val prefs = getApplication<Application>().getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE)
        return prefs.getString("current_user_uid", null)
    }

    /**
     * A missing id becomes "", which callers treat as signed out; in that case no sync work is
     * started.
     */
    fun refreshActiveUser() {
        val uid = getActiveUserId() ?: ""
        _activeUserId.value = uid
        
        if (uid.isNotEmpty()) {
            // Claiming runs first so that records with no owner are tied to uid before the merge
            // and before the local list is read for upload.
            viewModelScope.launch {
                // 1. Claim legacy local calculations for this active user
                repository.claimLegacyCalculations(uid)

                // 2. Fetch the remote snapshot and merge records locally
                val cloudCalculations = MongoDBManager.fetchCalculationsSnapshot(uid)
                // A null or empty snapshot skips the merge, so local data is left as it is.
                if (!cloudCalculations.isNullOrEmpty()) {
                    repository.mergeRemoteCalculations(uid, cloudCalculations)
                }

                // 3. Mirror local calculation records to the cloud database
                val localCalculations = repository.getCalculations(uid).first()
                // first() takes a single snapshot of the Flow, so records saved after this point
                // are not uploaded by this loop.
                for (calc in localCalculations) {
                    // Tag each record with the active user
                    val syncCalc = calc.copy(userId = uid)
                    MongoDBManager.syncCalculation(uid, syncCalc)
                }
            }
        }
    }

    // Calculation history observed from Room reactively based on logged in user ID
    @OptIn(ExperimentalCoroutinesApi::class)
    val calculationHistory: StateFlow<List<Calculation>> = _activeUserId
        .flatMapLatest { uid ->
            if (uid.isEmpty()) {
                // When signed out the history is an empty list, and no Room query is opened.
                flowOf(emptyList())
            } else {
                // flatMapLatest cancels the previous user's query as soon as the id changes, so
                // rows from two users are never mixed.
                repository.getCalculations(uid)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // State of main calculation submission operation
    private val _uiState = MutableStateFlow<CalculatorUiState>(CalculatorUiState.Idle)
    /**
     * Only this class writes the state; the UI sees a read-only view of it.
     */
    val uiState: StateFlow<CalculatorUiState> = _uiState.asStateFlow()

    // EMI inputs
    val emiAmount = MutableStateFlow("500000")
    /**
     * Every input is kept as a raw string and trimmed only when a query is built; resetInputs
     * restores these same defaults.
     */
    val emiRate = MutableStateFlow("8.5")
    val emiYears = MutableStateFlow("5")

    // SIP inputs
    val sipMonthly = MutableStateFlow("5000")
    val sipRate = MutableStateFlow("12")
    val sipYears = MutableStateFlow("10")

    // Interest inputs
    val interestPrincipal = MutableStateFlow("10000")
    val interestRate = MutableStateFlow("6")
    val interestYears = MutableStateFlow("5")
    val isCompound = MutableStateFlow(true)

    // Inflation inputs
    val inflationAmount = MutableStateFlow("1000")
    val inflationStartYear = MutableStateFlow("2020")
    val inflationEndYear = MutableStateFlow("2026")

    // Percentage inputs
    val percentRate = MutableStateFlow("15")
    val percentAmount = MutableStateFlow("2500")

    // Currency inputs
    val currencyAmount = MutableStateFlow("100")
    val currencyFrom = MutableStateFlow("USD")
    val currencyTo = MutableStateFlow("INR")

    // Tax inputs
    val taxIncome = MutableStateFlow("750000")

    // Perform calculation
    fun performCalculation(type: String) {
        val appId = "YOUR_APP_ID"
        // When this check matches, the Error state is set and no query is built or sent.
        if (appId.isEmpty() || appId == "YOUR_WOLFRAM_APP_ID_HERE") {
            _uiState.value = CalculatorUiState.Error("WolframAlpha AppID not found. Please verify config.")
            return
        }

        // Construct the appropriate query string to feed directly to WolframAlpha
        var query = ""
        var prettyQuery = ""
        
        // A blank required field, or an unknown type, returns silently and leaves uiState
        // unchanged.
        when (type) {
            "EMI" -> {
                val amount = emiAmount.value.trim()
                val rate = emiRate.value.trim()
                val years = emiYears.value.trim()
                // With 500000 at 8.5% for 5 years, the monthly rate is about 0.0070833 over 60
                // months, giving an EMI of about 10258.
                if (amount.isEmpty() || rate.isEmpty() || years.isEmpty()) return
                
                // Standard monthly EMI formula, evaluated by WolframAlpha
                query = "round($amount * ($rate/12/100) * (1 + $rate/12/100)^($years*12) / ((1 + $rate/12/100)^($years*12) - 1))"
                prettyQuery = "EMI for loan $amount at $rate% for $years years"
            }
            "SIP" -> {
                val monthly = sipMonthly.value.trim()
                val rate = sipRate.value.trim()
                val years = sipYears.value.trim()
                // The extra (1 + i) factor treats each deposit as made at the start of its month.
                if (monthly.isEmpty() || rate.isEmpty() || years.isEmpty()) return

                // Future Value of monthly SIP deposit
                query = "round($monthly * ((1 + $rate/12/100)^($years*12) - 1) * (1 + $rate/12/100) / ($rate/12/100))"
                prettyQuery = "SIP of $monthly monthly for $years years at $rate%"
            }
            "Interest" -> {
                val principal = interestPrincipal.value.trim()
                val rate = interestRate.value.trim()
                val years = interestYears.value.trim()
                if (principal.isEmpty() || rate.isEmpty() || years.isEmpty()) return

                // With 10000 at 6% for 5 years, compound gives round(13382.26 - 10000) = 3382,
                // while simple gives 3000.
                if (isCompound.value) {
                    // Compound Interest = P * (1 + r/100)^t - P
                    query = "round($principal * (1 + $rate/100)^$years - $principal)"
                    prettyQuery = "Compound interest on $principal at $rate% for $years years"
                } else {
                    // Simple Interest = P * (r/100) * t
                    query = "round($principal * $rate/100 * $years)"
                    prettyQuery = "Simple interest on $principal at $rate% for $years years"
                }
            }
            "Inflation" -> {
                val amount = inflationAmount.value.trim()
                val start = inflationStartYear.value.trim()
                val end = inflationEndYear.value.trim()
                if (amount.isEmpty() || start.isEmpty() || end.isEmpty()) return

                // Grows the amount by the cumulative US inflation between the two years
                query = "round($amount * (1 + (US inflation from $start to $end)))"
                prettyQuery = "Inflation of $amount from $start to $end"
            }
            "Percentage" -> {
                val rate = percentRate.value.trim()
                val amount = percentAmount.value.trim()
                if (rate.isEmpty() || amount.isEmpty()) return

                // Percentage of an amount
                query = "$rate% of $amount"
                prettyQuery = "$rate% of $amount"
            }
            "Currency" -> {
                val amount = currencyAmount.value.trim()
                val from = currencyFrom.value.trim()
                val to = currencyTo.value.trim()
                if (amount.isEmpty() || from.isEmpty() || to.isEmpty()) return

                // WolframAlpha supports currency natural requests like "convert 100 USD to EUR"
                query = "convert $amount $from to $to"
                prettyQuery = "Convert $amount $from to $to"
            }
            "Tax" -> {
                val income = taxIncome.value.trim()
                if (income.isEmpty()) return

                // Marginal tax brackets: 0% up to 3L, 5% up to 6L, 10% up to 9L, 15% up to 12L, 20% up to 15L, 30% above.
                query = "round(0.05 * max(0, $income - 300000) + 0.05 * max(0, $income - 600000) + 0.05 * max(0, $income - 900000) + 0.05 * max(0, $income - 1200000) + 0.10 * max(0, $income - 1500000))"
                prettyQuery = "Income tax estimation on $income"
            }
            else -> return
        }

        // Loading is set inside the coroutine, so it appears only after the inputs have been
        // checked.
        viewModelScope.launch {
            _uiState.value = CalculatorUiState.Loading
            
            val result = repository.calculate(appId, query)
            result.onSuccess { ans ->
                val cleanAns = ans.trim()
                // save successful calculation in database
                val uid = getActiveUserId() ?: ""
                val now = Date()
                // Date and time are stored as display strings in the device's default locale.
                val nowDate = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(now)
                val nowTime = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(now)
                
                val calc = Calculation(
                    userId = uid,
                    type = type,
                    inputs = prettyQuery,
                    result = cleanAns,
                    date = nowDate,
                    time = nowTime
                )
                val newId = repository.insertCalculation(calc)
                
                // Sync to cloud database automatically
                if (uid.isNotEmpty()) {
                    // Room returns the new row id as a Long; the cloud copy carries it as an Int
                    // so both sides refer to the same record.
                    MongoDBManager.syncCalculation(uid, calc.copy(id = newId.toInt(), userId = uid))
                }
                
                _uiState.value = CalculatorUiState.Success(cleanAns, prettyQuery)
            }.onFailure { e ->
                _uiState.value = CalculatorUiState.Error(e.localizedMessage ?: "Calculation failed. Check connection.")
            }
        }
    }

    fun clearHistory() {
        // When signed out this does nothing; otherwise the local rows are deleted first and then
        // the cloud records.
        viewModelScope.launch {
            val uid = getActiveUserId() ?: ""
            if (uid.isNotEmpty()) {
                repository.clearHistory(uid)
                // Clear cloud database records
                MongoDBManager.deleteCalculations(uid)
            }
        }
    }

    /**
     * These values must match the initial values above; saved history is not affected.
     */
    fun resetInputs() {
        emiAmount.value = "500000"; emiRate.value = "8.5"; emiYears.value = "5"
        sipMonthly.value = "5000"; sipRate.value = "12"; sipYears.value = "10"
        interestPrincipal.value = "10000"; interestRate.value = "6"; interestYears.value = "5"; isCompound.value = true
        inflationAmount.value = "1000"; inflationStartYear.value = "2020"; inflationEndYear.value = "2026"
        percentRate.value = "15"; percentAmount.value = "2500"
        currencyAmount.value = "100"; currencyFrom.value = "USD"; currencyTo.value = "INR"
        taxIncome.value = "750000"
        _uiState.value = CalculatorUiState.Idle
    }
}
