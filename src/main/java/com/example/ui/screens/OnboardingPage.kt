/*
 * Describes one onboarding page: a title, a description, an image address and two icon-and-label
 * chips.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class OnboardingPage(
    val title: String,
    val description: String,
    val imageUrl: String,
    val firstChipIcon: ImageVector,
    val firstChipText: String,
    val secondChipIcon: ImageVector,
    val secondChipText: String
)
