package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.viewmodel.CalculatorViewModel

@Composable
fun CalculatorScreen(viewModel: CalculatorViewModel, onBack: () -> Unit) {
}
