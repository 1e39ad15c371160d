package com.example.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun SplashScreen(onFinished: () -> Unit) {
}
