/*
 * Publishes the stock Material 3 type scale, unchanged, as Typography.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
