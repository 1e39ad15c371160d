/*
 * Builds one Material 3 dark color scheme from the palette constants and exposes it through
 * MyApplicationTheme, which wraps its content in MaterialTheme with that scheme and the Typography
 * value.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Created once when the file loads; any role not passed here keeps darkColorScheme's built-in
 * default.
 */
private val DarkColorScheme = darkColorScheme(
    // Primary
    primary = PrimaryPurple,
    onPrimary = OnPrimaryPurple,
    primaryContainer = PrimaryContainer,
    onPrimaryContainer = OnPrimaryContainer,

    // Secondary — Teal accent
    secondary = SecondaryTeal,
    onSecondary = OnSecondaryTeal,
    secondaryContainer = SecondaryContainer,
    onSecondaryContainer = OnSecondaryContainer,

    // Tertiary — Rose accent
    tertiary = TertiaryRose,
    onTertiary = OnTertiaryRose,
    tertiaryContainer = TertiaryContainer,
    onTertiaryContainer = OnTertiaryContainer,

    // Surfaces
    background = DarkBackground,
    onBackground = DarkOnSurface,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceContainerHighest,
    onSurfaceVariant = DarkOnSurfaceVariant,

    // Outline
    outline = DarkOutline,
    outlineVariant = DarkOutlineVariant
)

/**
 * Content placed inside this composable reads these colors and fonts through
 * MaterialTheme.colorScheme and MaterialTheme.typography, whatever the system theme setting.
 */
@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // Always use the dark scheme — no dynamic color, no light scheme
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
