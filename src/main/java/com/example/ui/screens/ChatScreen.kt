package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.viewmodel.ChatViewModel

@Composable
fun ChatScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onDashboardClick: () -> Unit,
    onScanClick: () -> Unit,
    onAnalyticsClick: () -> Unit,
    onProfileClick: () -> Unit
) {
}
