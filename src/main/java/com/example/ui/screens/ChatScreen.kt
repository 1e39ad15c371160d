package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.example.ui.components.ScreenColumn
import com.example.ui.theme.DarkSurfaceContainerHigh
import com.example.ui.theme.OnPrimaryContainer
import com.example.ui.theme.PrimaryContainer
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
    // The view model is created before sign-in, so the signed-in user is read again here.
    LaunchedEffect(Unit) { viewModel.refreshActiveUser() }

    val messages by viewModel.chatMessages.collectAsState()
    val suggestions by viewModel.suggestedQuestions.collectAsState()
    var input by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    ScreenColumn(
        title = "AI Chat",
        onBack = onBack,
        spacing = 8.dp,
        scrollable = false,
        actions = { TextButton(onClick = { viewModel.clearChatHistory() }) { Text("Clear history") } }
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(messages, key = { it.id }) { message ->
                val fromUser = message.role == "user"
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start
                ) {
                    Surface(
                        color = if (fromUser) PrimaryContainer else DarkSurfaceContainerHigh,
                        contentColor = if (fromUser) OnPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.widthIn(max = 280.dp)
                    ) {
                        Text(
                            message.content,
                            fontStyle = if (message.isAnalyzing) FontStyle.Italic else FontStyle.Normal,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
            }
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(suggestions) { question ->
                SuggestionChip(onClick = { viewModel.sendMessage(question) }, label = { Text(question) })
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text("Ask about your finances") },
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = {
                viewModel.sendMessage(input)
                input = ""
            }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onDashboardClick) { Text("Dashboard") }
            TextButton(onClick = onScanClick) { Text("Scan") }
            TextButton(onClick = onAnalyticsClick) { Text("Analytics") }
            TextButton(onClick = onProfileClick) { Text("Profile") }
        }
    }
}
