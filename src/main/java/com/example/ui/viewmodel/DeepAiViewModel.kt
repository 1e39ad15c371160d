/*
 * Exposes one DeepAiUiState stream that screens observe while DeepAiRepository calls run in
 * viewModelScope. Each enhancement or text-generation call first marks its own loading field as
 * Loading and clears errorMessage. It then launches a coroutine that awaits a Result and copies
 * the success or failure into the state. Enhancement uses enhanceState and text uses textState,
 * but both share errorMessage, so a failure in one can replace the message shown for the other.
 * Callbacks run only after the state is written, so observers already see the final state when the
 * caller reacts.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.DeepAiRepository
import com.example.data.repository.EnhancedReceiptImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DeepAiViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DeepAiRepository("YOUR_DEEPAI_API_KEY")

    private val _uiState = MutableStateFlow(DeepAiUiState())
    /**
     * Read-only view of _uiState; only this class writes it, always through copy so untouched
     * fields keep their values.
     */
    val uiState: StateFlow<DeepAiUiState> = _uiState.asStateFlow()

    fun enhanceReceiptImage(
        context: Context,
        sourceUri: Uri,
        onEnhanced: (Uri) -> Unit,
        onError: (String) -> Unit = {}
    ) {
        // Clears enhancedImage and both messages before launching, so a result or notice from an
        // earlier run is not shown beside the new Loading state.
        _uiState.value = _uiState.value.copy(
            enhanceState = LoadingState.Loading,
            enhancedImage = null,
            errorMessage = null,
            infoMessage = null
        )

        viewModelScope.launch {
            // The application context is passed so the coroutine, which can outlive the calling
            // screen, does not hold the caller's context.
            repository.enhanceReceiptImage(context.applicationContext, sourceUri)
                .onSuccess { enhanced ->
                    _uiState.value = _uiState.value.copy(
                        enhanceState = LoadingState.Success,
                        enhancedImage = enhanced,
                        errorMessage = null
                    )
                    // The caller gets the enhanced URI only after uiState already holds the
                    // matching EnhancedReceiptImage.
                    onEnhanced(enhanced.enhancedUri)
                }
                .onFailure { throwable ->
                    val message = throwable.localizedMessage ?: "Image enhancement failed."
                    // Missing credits are not fatal: continue with the original image
                    if (message.contains("credits", ignoreCase = true) ||
                        message.contains("billing", ignoreCase = true) ||
                        message.contains("HTTP 402", ignoreCase = true)
                    ) {
                        // A message such as "HTTP 402 Payment Required" lands here and is reported
                        // as Success, with both URIs set to sourceUri and infoMessage explaining
                        // the fallback. A message like "timeout" goes to the else branch instead.
                        _uiState.value = _uiState.value.copy(
                            enhanceState = LoadingState.Success,
                            enhancedImage = EnhancedReceiptImage(
                                originalUri = sourceUri,
                                enhancedUri = sourceUri,
                                enhancedRemoteUrl = ""
                            ),
                            errorMessage = null,
                            infoMessage = "DeepAI credits unavailable. OCR continued on the original image."
                        )
                        onEnhanced(sourceUri)
                    } else {
                        // Other failures leave enhancedImage null from the reset above and pass
                        // the same message to both uiState and onError.
                        _uiState.value = _uiState.value.copy(
                            enhanceState = LoadingState.Error,
                            errorMessage = message,
                            infoMessage = null
                        )
                        onError(message)
                    }
                }
        }
    }

    fun generateExpenseSummary(
        monthlyExpenses: List<Pair<String, Double>>,
        currencySymbol: String
    ) {
        // The summary is delivered only through uiState.text, since generateText takes no
        // callback.
        generateText { repository.generateExpenseSummary(monthlyExpenses, currencySymbol) }
    }

    fun generateExpenseDescription(
        amount: String,
        category: String,
        merchant: String,
        currencySymbol: String,
        onGenerated: (String) -> Unit
    ) {
        // Follows the same state steps as generateText but also hands the description to
        // onGenerated. On failure no callback runs, and the error is visible only in uiState.
        _uiState.value = _uiState.value.copy(textState = LoadingState.Loading, errorMessage = null)
        viewModelScope.launch {
            repository.generateExpenseDescription(amount, category, merchant, currencySymbol)
                .onSuccess { description ->
                    _uiState.value = _uiState.value.copy(
                        textState = LoadingState.Success,
                        text = description,
                        errorMessage = null
                    )
                    onGenerated(description)
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        textState = LoadingState.Error,
                        errorMessage = throwable.localizedMessage ?: "Description generation failed."
                    )
                }
        }
    }

    fun generateMonthlyFinancialStory(
        currentMonthExpense: Double,
        previousMonthExpense: Double,
        savingsRate: Double,
        topCategory: String,
        currencySymbol: String
    ) {
        generateText {
            repository.generateMonthlyFinancialStory(
                currentMonthExpense = currentMonthExpense,
                previousMonthExpense = previousMonthExpense,
                savingsRate = savingsRate,
                topCategory = topCategory,
                currencySymbol = currencySymbol
            )
        }
    }

    /**
     * Resets only the text fields, leaving enhanceState, enhancedImage and infoMessage as they
     * were.
     */
    fun clearGeneratedText() {
        _uiState.value = _uiState.value.copy(textState = LoadingState.Idle, text = "", errorMessage = null)
    }

    /**
     * Nothing cancels an earlier launch, so two overlapping calls both write text and textState,
     * and whichever finishes last wins.
     */
    private fun generateText(block: suspend () -> Result<String>) {
        _uiState.value = _uiState.value.copy(textState = LoadingState.Loading, errorMessage = null)
        viewModelScope.launch {
            block()
                .onSuccess { text ->
                    _uiState.value = _uiState.value.copy(
                        textState = LoadingState.Success,
                        text = text,
                        errorMessage = null
                    )
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        textState = LoadingState.Error,
                        errorMessage = throwable.localizedMessage ?: "DeepAI text generation failed."
                    )
                }
        }
    }
}
