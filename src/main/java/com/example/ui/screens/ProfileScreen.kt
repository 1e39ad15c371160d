package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.viewmodel.FinanceViewModel

@Composable
fun ProfileScreen(
    viewModel: FinanceViewModel,
    onBack: () -> Unit,
    onDashboardClick: () -> Unit,
    onChatClick: () -> Unit,
    onScanClick: () -> Unit,
    onAnalyticsClick: () -> Unit,
    onLogout: () -> Unit
) {
}
