/*
 * Shared screen scaffold that stacks a header row above caller content on the dark background. The
 * header's back button calls onBack, the title fills the free width, and the caller's actions sit
 * at the right. Both header and content live in one Column, so the spacing value separates the
 * header from the content and also separates each content child. Set scrollable to false when the
 * content holds its own lazy list. A lazy list inside verticalScroll is measured with unbounded
 * height, and Compose throws.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.DarkBackground

/**
 * A screen on the dark background: a back arrow, the title and any actions above the content,
 * which scrolls unless it scrolls by itself.
 */
@Composable
fun ScreenColumn(
    title: String,
    onBack: () -> Unit,
    spacing: Dp = 12.dp,
    scrollable: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(color = DarkBackground) {
        // verticalScroll comes before padding, so the 16 dp padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                // weight(1f) takes the leftover width, which pushes the actions to the right edge.
                Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                actions()
            }
            content()
        }
    }
}
