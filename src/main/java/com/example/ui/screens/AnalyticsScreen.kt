package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.viewmodel.DeepAiViewModel
import com.example.ui.viewmodel.FinanceViewModel

@Composable
fun AnalyticsScreen(
    viewModel: FinanceViewModel,
    deepAiViewModel: DeepAiViewModel,
    onBack: () -> Unit,
    onDashboardClick: () -> Unit,
    onChatClick: () -> Unit,
    onScanClick: () -> Unit,
    onProfileClick: () -> Unit
) {
}
