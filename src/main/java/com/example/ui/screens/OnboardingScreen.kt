package com.example.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun OnboardingScreen(onGetStarted: () -> Unit, onLogin: () -> Unit) {
}
