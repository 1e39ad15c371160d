/*
 * Drives the login and sign-up screens end to end through the launched app and checks what reaches
 * the auth preferences, FirebaseAuth and the remote profile. Each test starts signed out and
 * creates any account it needs directly with FirebaseAuth. It then goes from the start screen to
 * login through openLogin and types into the forms. Success cases wait for the next screen's text
 * before reading stored values. Failure cases wait for the error text and check that no uid was
 * stored.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.remote.MongoDBManager
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read calls getSharedPreferences on the current test context.
     */
    private val prefs get() = TestSession.context.getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE)

    /** The auth stand-in lives for the whole run: nobody may stay signed in between tests. */
    @Before
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @After
    fun finish() {
        signOut()
        TestSession.finish()
    }

    private fun existingAccount(email: String): String {
        // Reads .result at once, which works only if the creation task is already complete when it
        // returns; the password matches what the tests type.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123").result.user!!.uid
        // Creating an account signs it in, so this signs out to leave the app starting from the
        // login flow.
        FirebaseAuth.getInstance().signOut()
        return uid
    }

    private fun openLogin() {
        TestSession.launch()
        compose.waitForText("Get started")
        compose.onNodeWithText("Get started").performClick()
        compose.waitForText("Welcome back")
    }

    private fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)

    /**
     * Scrolls first because the target can sit below the visible part of a scrolling form.
     */
    private fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun signUpFromFreshStartStoresUserAndSyncsProfile() {
        openLogin()
        // Opens the sign-up screen from login; the later tap on the same text hits the form's
        // button.
        compose.tap("Sign up")
        compose.waitForText("Create your account")
        compose.type("Name", "Asha Rao")
        compose.type("Email", "authflow-asha@example.com")
        compose.type("Password", "secret123")
        compose.tap("Sign up")
        compose.waitForText("Hello, Asha Rao")

        val uid = prefs.getString("current_user_uid", null)!!
        assertEquals("Asha Rao", prefs.getString("registered_name", null))
        assertEquals("Asha Rao", runBlocking { MongoDBManager.fetchProfile(uid) }?.getString("name"))
    }

    @Test
    fun logInWithRightPasswordStoresUid() {
        val uid = existingAccount("authflow-ravi@example.com")
        openLogin()
        compose.type("Email", "authflow-ravi@example.com")
        compose.type("Password", "secret123")
        compose.tap("Log in")
        compose.waitForText("Total balance")
        assertEquals(uid, prefs.getString("current_user_uid", null))
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsErrorAndStoresNothing() {
        existingAccount("authflow-meera@example.com")
        openLogin()
        // Empty fields first, to reach the validation message, then a wrong password to reach the
        // service's error.
        compose.tap("Log in")
        compose.waitForText("Please enter your email and password")
        compose.type("Email", "authflow-meera@example.com")
        compose.type("Password", "wrong-pass")
        compose.tap("Log in")
        compose.waitForText("password is invalid")
        assertNull(prefs.getString("current_user_uid", null))
    }

    @Test
    fun signUpWithEmptyFieldOrTakenEmailShowsErrorAndStoresNothing() {
        existingAccount("authflow-taken@example.com")
        openLogin()
        compose.tap("Sign up")
        compose.waitForText("Create your account")
        compose.type("Name", "Kiran")
        // Only the name is filled, so the blank-field check fires before any sign-up request.
        compose.tap("Sign up")
        compose.waitForText("Please fill in all fields")
        compose.type("Email", "authflow-taken@example.com")
        compose.type("Password", "secret123")
        compose.tap("Sign up")
        // An email already in use is not a network failure, so the screen shows the message
        // instead of storing a local uid.
        compose.waitForText("already in use")
        assertNull(prefs.getString("current_user_uid", null))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
