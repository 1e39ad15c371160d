package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.ScreenColumn
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.SecondaryTeal
import com.example.ui.theme.TertiaryRose
import com.example.ui.viewmodel.CalculatorUiState
import com.example.ui.viewmodel.CalculatorViewModel
import kotlinx.coroutines.flow.MutableStateFlow

private val calculatorTabs = listOf("EMI", "SIP", "Interest", "Inflation", "Percentage", "Currency", "Tax")

@Composable
fun CalculatorScreen(viewModel: CalculatorViewModel, onBack: () -> Unit) {
    // The view model is created before sign-in, so the signed-in user is read again here.
    LaunchedEffect(Unit) { viewModel.refreshActiveUser() }

    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val uiState by viewModel.uiState.collectAsState()
    val history by viewModel.calculationHistory.collectAsState()
    val isCompound by viewModel.isCompound.collectAsState()

    ScreenColumn(title = "Calculator", onBack = onBack) {
        ScrollableTabRow(selectedTabIndex = selectedTab, containerColor = DarkBackground, edgePadding = 0.dp) {
            calculatorTabs.forEachIndexed { index, title ->
                Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title) })
            }
        }

        when (calculatorTabs[selectedTab]) {
            "EMI" -> {
                CalculatorField("Loan amount", viewModel.emiAmount)
                CalculatorField("Interest rate (%)", viewModel.emiRate)
                CalculatorField("Tenure (years)", viewModel.emiYears)
            }
            "SIP" -> {
                CalculatorField("Monthly investment", viewModel.sipMonthly)
                CalculatorField("Expected return (%)", viewModel.sipRate)
                CalculatorField("Duration (years)", viewModel.sipYears)
            }
            "Interest" -> {
                CalculatorField("Principal", viewModel.interestPrincipal)
                CalculatorField("Interest rate (%)", viewModel.interestRate)
                CalculatorField("Duration (years)", viewModel.interestYears)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Compound", modifier = Modifier.weight(1f))
                    Switch(checked = isCompound, onCheckedChange = { viewModel.isCompound.value = it })
                }
            }
            "Inflation" -> {
                CalculatorField("Amount", viewModel.inflationAmount)
                CalculatorField("Start year", viewModel.inflationStartYear)
                CalculatorField("End year", viewModel.inflationEndYear)
            }
            "Percentage" -> {
                CalculatorField("Percentage (%)", viewModel.percentRate)
                CalculatorField("Amount", viewModel.percentAmount)
            }
            "Currency" -> {
                CalculatorField("Amount", viewModel.currencyAmount)
                CalculatorField("From", viewModel.currencyFrom)
                CalculatorField("To", viewModel.currencyTo)
            }
            "Tax" -> CalculatorField("Annual income", viewModel.taxIncome)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { viewModel.performCalculation(calculatorTabs[selectedTab]) }) { Text("Calculate") }
            OutlinedButton(onClick = { viewModel.resetInputs() }) { Text("Reset") }
        }

        when (val state = uiState) {
            CalculatorUiState.Idle -> Unit
            CalculatorUiState.Loading -> CircularProgressIndicator()
            is CalculatorUiState.Success -> Card(
                colors = CardDefaults.cardColors(containerColor = DarkSurface),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(state.result, style = MaterialTheme.typography.headlineMedium, color = SecondaryTeal)
                    Text(state.formattedQuery, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            is CalculatorUiState.Error -> Text(state.message, color = TertiaryRose)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("History", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.clearHistory() }) { Text("Clear history") }
        }
        if (history.isEmpty()) {
            Text("No calculations yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        history.forEach { calc ->
            Card(colors = CardDefaults.cardColors(containerColor = DarkSurface), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(calc.type, style = MaterialTheme.typography.labelLarge)
                    Text(calc.inputs, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("= ${calc.result}", color = SecondaryTeal)
                    Text("${calc.date} ${calc.time}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
private fun CalculatorField(label: String, flow: MutableStateFlow<String>) {
    val value by flow.collectAsState()
    OutlinedTextField(
        value = value,
        onValueChange = { flow.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
