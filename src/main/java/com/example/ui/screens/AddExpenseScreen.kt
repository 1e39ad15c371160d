/*
 * Form screen for entering one transaction. It reads every field from FinanceViewModel flows and
 * writes each edit straight back through its setters. The amount is typed on a custom keypad
 * rather than a keyboard. Category and payment chips merge fixed defaults with the view model's
 * own lists. A successful receipt scan shows a read-only summary card. DeepAiViewModel can write a
 * generated description into the note field. Save delegates to the view model, which returns to
 * the previous screen through a callback. The date dialog's visibility is the only state held
 * locally.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.ScreenColumn
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.PrimaryPurple
import com.example.ui.theme.SecondaryTeal
import com.example.ui.theme.TertiaryRose
import com.example.ui.viewmodel.DeepAiViewModel
import com.example.ui.viewmodel.FinanceViewModel
import com.example.ui.viewmodel.LoadingState
import com.example.ui.viewmodel.OcrUiState

/**
 * Shown first, then merged with the view model's categories and deduplicated below.
 */
private val inputCategories = listOf("Food & Drink", "Shopping", "Utilities", "Transport", "Leisure", "Income")
private val inputPaymentMethods = listOf("Cash", "UPI", "Card")
/**
 * Eleven keys plus the backspace button make twelve cells, which lay out as four rows of three.
 */
private val keypadKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0")

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AddExpenseScreen(
    viewModel: FinanceViewModel,
    deepAiViewModel: DeepAiViewModel,
    onBack: () -> Unit,
    onScanNavigate: () -> Unit
) {
    // Each collected flow recomposes the screen whenever its value changes.
    val symbol by viewModel.currencySymbol.collectAsState()
    val amount by viewModel.inputAmount.collectAsState()
    val title by viewModel.titleText.collectAsState()
    val category by viewModel.selectedCategory.collectAsState()
    val paymentMethod by viewModel.selectedPaymentMethod.collectAsState()
    val dateText by viewModel.selectedDateText.collectAsState()
    val note by viewModel.noteText.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val paymentMethods by viewModel.paymentMethods.collectAsState()
    val ocrState by viewModel.ocrState.collectAsState()
    val deepAiState by deepAiViewModel.uiState.collectAsState()
    // Plain remember, so an open dialog does not survive a configuration change.
    var showDatePicker by remember { mutableStateOf(false) }

    ScreenColumn(
        title = "Add transaction",
        onBack = onBack,
        actions = { TextButton(onClick = onScanNavigate) { Text("Scan receipt") } }
    ) {
        (ocrState as? OcrUiState.Success)?.let { scanned ->
            Card(colors = CardDefaults.cardColors(containerColor = DarkSurface), modifier = Modifier.fillMaxWidth()) {
                // Display only: the scanned merchant, total, date and category are not copied into
                // the form fields here.
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Scanned receipt", color = SecondaryTeal, fontWeight = FontWeight.SemiBold)
                    Text("Merchant: ${scanned.receipt.merchant}")
                    // Uses the default locale. For example, 12.5 shows as "12.50" with the
                    // currency symbol in front.
                    Text("Amount: $symbol${"%.2f".format(scanned.receipt.totalAmount)}")
                    Text("Date: ${scanned.receipt.date}")
                    Text("Category: ${scanned.receipt.suggestedCategory}")
                }
            }
        }

        // Shows the raw input string, unformatted. For example, symbol "$" and keypad input "12."
        // show "$12.".
        Text(
            "$symbol$amount",
            style = MaterialTheme.typography.displaySmall,
            color = PrimaryPurple,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        // Each cell has weight(1f) with three per row, so each gets a third of the width. The last
        // row holds ".", "0" and backspace.
        FlowRow(
            maxItemsInEachRow = 3,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            keypadKeys.forEach { key ->
                OutlinedButton(onClick = { viewModel.appendInputDigit(key) }, modifier = Modifier.weight(1f)) {
                    Text(key)
                }
            }
            // It shares the row weight, so the backspace button lines up under the "9" column.
            IconButton(onClick = { viewModel.removeLastInputDigit() }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.Clear, contentDescription = "Backspace")
            }
        }

        OutlinedTextField(
            value = title,
            onValueChange = { viewModel.setTitle(it) },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Text("Category", color = PrimaryPurple)
        // For example, view-model categories ["Shopping", "Gifts"] produce the six defaults
        // followed by "Gifts", since distinct keeps the first "Shopping".
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (inputCategories + categories).distinct().forEach { option ->
                FilterChip(selected = option == category, onClick = { viewModel.setCategory(option) }, label = { Text(option) })
            }
        }

        Text("Payment method", color = PrimaryPurple)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (inputPaymentMethods + paymentMethods).distinct().forEach { method ->
                FilterChip(selected = method == paymentMethod, onClick = { viewModel.setPaymentMethod(method) }, label = { Text(method) })
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(dateText, modifier = Modifier.weight(1f))
            // Only flips the flag. The dialog itself is composed at the end of this function.
            IconButton(onClick = { showDatePicker = true }) {
                Icon(Icons.Default.DateRange, contentDescription = "Pick date")
            }
        }

        OutlinedTextField(
            value = note,
            onValueChange = { viewModel.setNote(it) },
            label = { Text("Note") },
            modifier = Modifier.fillMaxWidth()
        )

        // The generated text arrives through the callback and overwrites whatever note is already
        // typed.
        OutlinedButton(
            onClick = {
                deepAiViewModel.generateExpenseDescription(amount, category, title, symbol) { viewModel.setNote(it) }
            },
            enabled = deepAiState.textState != LoadingState.Loading
        ) {
            Text("Generate description")
        }
        if (deepAiState.textState == LoadingState.Loading) CircularProgressIndicator()
        if (deepAiState.textState == LoadingState.Error) {
            // Falls back to a fixed message when the error has no text.
            Text(deepAiState.errorMessage ?: "Description generation failed.", color = TertiaryRose)
        }

        // onBack runs only if saveExpense invokes its callback, which lets the view model keep the
        // user here when it rejects the input.
        Button(onClick = { viewModel.saveExpense { onBack() } }, modifier = Modifier.fillMaxWidth()) {
            Text("Save")
        }
    }

    if (showDatePicker) {
        // Created inside the if, so the state is discarded on close and each opening starts with
        // no preselected date.
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { viewModel.setSelectedDate(it) }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } }
        ) {
            DatePicker(state = pickerState)
        }
    }
}
