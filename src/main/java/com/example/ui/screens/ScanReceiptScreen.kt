package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.viewmodel.DeepAiViewModel
import com.example.ui.viewmodel.FinanceViewModel

@Composable
fun ScanReceiptScreen(
    viewModel: FinanceViewModel,
    deepAiViewModel: DeepAiViewModel,
    onBack: () -> Unit,
    onAddGenerated: () -> Unit
) {
}
