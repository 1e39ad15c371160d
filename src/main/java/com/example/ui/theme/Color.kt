/*
 * Fixed ARGB color constants for a dark palette, read by DarkColorScheme in Theme.kt; each
 * On-prefixed color is assigned there as the content color paired with its base role.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette
val DarkBackground = Color(0xFF0B1326)
val DarkSurface = Color(0xFF171F33)
val DarkSurfaceContainerLow = Color(0xFF131B2E)
val DarkSurfaceContainerHigh = Color(0xFF222A3D)
/**
 * Mapped to the surfaceVariant role in the dark scheme.
 */
val DarkSurfaceContainerHighest = Color(0xFF2D3449)
val PrimaryPurple = Color(0xFFC0C1FF)
val OnPrimaryPurple = Color(0xFF1000A9)
val PrimaryContainer = Color(0xFF8083FF)
val OnPrimaryContainer = Color(0xFF0D0096)
val SecondaryTeal = Color(0xFF44E2CD)
val OnSecondaryTeal = Color(0xFF003731)
val SecondaryContainer = Color(0xFF03C6B2)
val OnSecondaryContainer = Color(0xFF004D44)
val TertiaryRose = Color(0xFFFFB2B9)
val OnTertiaryRose = Color(0xFF67001F)
val TertiaryContainer = Color(0xFFEA6479)
val OnTertiaryContainer = Color(0xFF5B001A)
/**
 * Used for both onBackground and onSurface in the dark scheme.
 */
val DarkOnSurface = Color(0xFFDAE2FD)
val DarkOnSurfaceVariant = Color(0xFFC7C4D7)
val DarkOutline = Color(0xFF908FA0)
val DarkOutlineVariant = Color(0xFF464554)
