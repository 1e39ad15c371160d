// Stand-in for Firebase Auth (no sign-in service here): keeps accounts in memory per process and checks passwords.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Accounts and the signed-in user live only in this process's memory, and each returned task is
 * already complete. Firebase Auth instead completes tasks after a server call and keeps the
 * signed-in user across app restarts.
 */
class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    // Keyed by the trimmed, lower-cased email, as the real service treats emails.
    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        if (key.isEmpty() || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("Given String is empty or null"))
        }
        if (password.length < 6) {
            return Tasks.forException(
                IllegalArgumentException("The given password is invalid. [ Password should be at least 6 characters ]")
            )
        }
        val user = synchronized(accounts) {
            if (accounts.containsKey(key)) {
                return Tasks.forException(IllegalStateException("The email address is already in use by another account."))
            }
            val created = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email.trim(), null)
            accounts[key] = Account(created, password)
            created
        }
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        if (key.isEmpty() || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("Given String is empty or null"))
        }
        val account = synchronized(accounts) { accounts[key] }
            ?: return Tasks.forException(
                IllegalStateException("There is no user record corresponding to this identifier. The user may have been deleted.")
            )
        if (account.password != password) {
            return Tasks.forException(IllegalStateException("The password is invalid or the user does not have a password."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
