package com.example.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun SignUpScreen(onSignUpSuccess: () -> Unit, onBackToLogin: () -> Unit) {
}
