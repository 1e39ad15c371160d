/*
 * Builds the sign-up form and registers the account with Firebase Authentication. After
 * validation, the request either succeeds with a service uid or, when the failure message mentions
 * a network problem, goes on with a locally made uid. Both paths store the uid, name and email in
 * the auth preferences, sync the profile through MongoDBManager and only then call
 * onSignUpSuccess. Any other failure message is shown under the fields, and nothing is stored.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.example.data.remote.MongoDBManager
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.DarkOnSurface
import com.example.ui.theme.DarkOnSurfaceVariant
import com.example.ui.theme.OnPrimaryPurple
import com.example.ui.theme.PrimaryPurple
import com.example.ui.theme.TertiaryRose
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * No catch here, so any exception from syncProfile propagates to the caller.
 */
private suspend fun syncSignUpProfile(uid: String, nameStr: String, emailStr: String) {
    MongoDBManager.syncProfile(uid, nameStr, emailStr, "")
}

/**
 * Same call as the sign-up sync, but keyed by fallbackUid instead of uid.
 */
private suspend fun syncSignUpFallbackProfile(fallbackUid: String, nameStr: String, emailStr: String) {
    MongoDBManager.syncProfile(fallbackUid, nameStr, emailStr, "")
}

/**
 * Writes with commit = true, so all three values are on disk before this returns and before any
 * navigation; later readers of current_user_uid see the new user at once.
 */
private fun storeSignedUpUser(context: Context, uid: String, nameStr: String, emailStr: String) {
    context.getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE).edit(commit = true) {
        putString("current_user_uid", uid)
        putString("registered_name", nameStr)
        putString("registered_email", emailStr)
    }
}

/**
 * Form fields and the error message live in remembered state, so they survive recomposition but
 * start empty each time the screen enters composition.
 */
@Composable
fun SignUpScreen(onSignUpSuccess: () -> Unit, onBackToLogin: () -> Unit) {
    val context = LocalContext.current
    // Tied to this composition: if the screen leaves composition, the launched sync-and-navigate
    // coroutines are cancelled.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null hides the error text; it is set by validation or by a non-network auth failure and
    // cleared at the start of each attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Create your account",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = DarkOnSurface
        )
        Text(
            text = "Start tracking with FinSight AI",
            style = MaterialTheme.typography.bodyMedium,
            color = DarkOnSurfaceVariant
        )
        Spacer(modifier = Modifier.height(24.dp))

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(12.dp))
        EmailPasswordFields(email, { email = it }, password, { password = it })

        errorMessage?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = it, color = TertiaryRose, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(24.dp))

        Button(
            onClick = {
                val nameStr = name.trim()
                val emailStr = email.trim()
                if (nameStr.isEmpty() || emailStr.isEmpty() || password.isEmpty()) {
                    // Name and email are trimmed first, so values made only of spaces count as
                    // empty; the password is checked as typed, so a password of spaces passes.
                    errorMessage = "Please fill in all fields"
                    return@Button
                }
                errorMessage = null
                FirebaseAuth.getInstance().createUserWithEmailAndPassword(emailStr, password)
                    .addOnSuccessListener { result ->
                        val uid = result.user?.uid ?: return@addOnSuccessListener
                        // The uid is in preferences before the sync starts, so it is already
                        // stored while the profile sync is still running.
                        storeSignedUpUser(context, uid, nameStr, emailStr)
                        // On Main: onSignUpSuccess navigates, which must happen on the main thread.
                        scope.launch(Dispatchers.Main) {
                            // onSignUpSuccess runs only after syncSignUpProfile returns, so the
                            // profile sync has finished before the next screen is opened.
                            syncSignUpProfile(uid, nameStr, emailStr)
                            onSignUpSuccess()
                        }
                    }
                    .addOnFailureListener { e ->
                        val message = e.message ?: "Sign up failed"
                        // Only a failure to reach the auth service goes on under a local uid; an
                        // answer from the service (email already in use, weak password) is shown.
                        if (!message.contains("network", ignoreCase = true)) {
                            // Shown as the service wrote it; the form keeps its values, so the
                            // user can correct them and press Sign up again.
                            errorMessage = message
                            return@addOnFailureListener
                        }
                        // The local_ prefix followed by a random UUID gives each offline sign-up
                        // its own uid, different on every attempt.
                        val fallbackUid = "local_" + UUID.randomUUID()
                        storeSignedUpUser(context, fallbackUid, nameStr, emailStr)
                        // Same order as the success path: store, sync under the local uid, then
                        // navigate.
                        scope.launch(Dispatchers.Main) {
                            syncSignUpFallbackProfile(fallbackUid, nameStr, emailStr)
                            onSignUpSuccess()
                        }
                    }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple, contentColor = OnPrimaryPurple)
        ) {
            Text("Sign up")
        }
        Spacer(modifier = Modifier.height(8.dp))
        TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Already have an account? Log in", color = PrimaryPurple)
        }
    }
}
