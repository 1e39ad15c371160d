/*
 * Shows and edits the signed-in user's profile and settings, all read from FinanceViewModel's
 * state flows. Name, email and phone are edited as local drafts and reach the view model only when
 * Save profile is pressed. Currency and notification changes go to the view model at once and come
 * back through the collected flows. Reset data needs a confirmation dialog driven by confirmReset,
 * while the log-out button and the bottom row just call the callbacks passed in.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.ScreenColumn
import com.example.ui.theme.PrimaryPurple
import com.example.ui.theme.TertiaryContainer
import com.example.ui.theme.TertiaryRose
import com.example.ui.viewmodel.FinanceViewModel

/** The preferences FinanceViewModel.extractCurrencySymbol turns into a symbol. */
private val currencyOptions = listOf("USD ($)", "INR (₹)", "EUR (€)", "GBP (£)", "CAD (C$)")

@Composable
fun ProfileScreen(
    viewModel: FinanceViewModel,
    onBack: () -> Unit,
    onDashboardClick: () -> Unit,
    onChatClick: () -> Unit,
    onScanClick: () -> Unit,
    onAnalyticsClick: () -> Unit,
    onLogout: () -> Unit
) {
    // Each collectAsState recomposes the screen when the view model emits, so the radio selection,
    // symbol and switch mirror stored values rather than local state.
    val userName by viewModel.userName.collectAsState()
    val userEmail by viewModel.userEmail.collectAsState()
    val userPhone by viewModel.userPhone.collectAsState()
    val currency by viewModel.currencyPreference.collectAsState()
    val symbol by viewModel.currencySymbol.collectAsState()
    val notificationsOn by viewModel.isNotificationEnabled.collectAsState()

    // Keyed on the stored value: when userName changes, the draft is rebuilt from it and unsaved
    // typing in this field is dropped; otherwise the draft survives recomposition.
    var name by remember(userName) { mutableStateOf(userName) }
    var email by remember(userEmail) { mutableStateOf(userEmail) }
    var phone by remember(userPhone) { mutableStateOf(userPhone) }
    // Not keyed, so the dialog's open flag keeps its value across recompositions until a dialog
    // button or a dismissal clears it.
    var confirmReset by remember { mutableStateOf(false) }

    ScreenColumn(title = "Profile", onBack = onBack) {
        Icon(
            Icons.Filled.AccountCircle,
            contentDescription = null,
            tint = PrimaryPurple,
            modifier = Modifier.size(72.dp).align(Alignment.CenterHorizontally)
        )

        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Sends all three drafts together exactly as typed; the fields are reset from the stored
        // values whenever the flows emit changed ones.
        Button(onClick = { viewModel.updateProfile(name, email, phone) }) { Text("Save profile") }

        // The symbol comes from its own flow, so after picking INR (₹) this reads Currency: ₹ once
        // the view model emits.
        Text("Currency: $symbol", style = MaterialTheme.typography.titleMedium)
        currencyOptions.forEach { option ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = currency == option, onClick = { viewModel.updateCurrency(option) })
            ) {
                // onClick is null so the row's selectable takes the tap, and the whole row changes
                // the currency; a radio is selected only when the stored preference equals the
                // option's text exactly.
                RadioButton(selected = currency == option, onClick = null)
                Text(option, modifier = Modifier.padding(start = 8.dp))
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notifications", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Passes the new checked value; the switch itself moves only when
            // isNotificationEnabled emits it back.
            Switch(checked = notificationsOn, onCheckedChange = { viewModel.toggleNotifications(it) })
        }

        // Only opens the confirmation; nothing is deleted until Reset is pressed in the dialog.
        OutlinedButton(onClick = { confirmReset = true }) { Text("Reset data", color = TertiaryRose) }
        Button(
            onClick = onLogout,
            colors = ButtonDefaults.buttonColors(containerColor = TertiaryContainer)
        ) { Text("Log out") }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onDashboardClick) { Text("Dashboard") }
            TextButton(onClick = onChatClick) { Text("Chat") }
            TextButton(onClick = onScanClick) { Text("Scan") }
            TextButton(onClick = onAnalyticsClick) { Text("Analytics") }
        }
    }

    // Drawn after ScreenColumn, outside its content; confirm calls resetData and then closes,
    // while Cancel or a dismissal only closes.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset data?") },
            text = { Text("This deletes your transactions, budgets and chat history here and in the cloud.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.resetData()
                    confirmReset = false
                }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } }
        )
    }
}
