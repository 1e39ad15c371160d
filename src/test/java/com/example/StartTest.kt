/*
 * Launches MainActivity through TestSession and checks both start paths. With no stored user, the
 * onboarding screen appears, only the notification permission is requested and an app-open event
 * is logged. With a stored user, the dashboard shows that user's name.
 */
package com.example

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun finish() = TestSession.finish()

    @Test
    fun nobodyStoredLeadsToOnboarding() {
        val scenario = TestSession.launch()
        compose.waitForText("Get started")
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
        }
        val events = FirebaseAnalytics.getInstance(TestSession.context).loggedEvents.map { it.first }
        assertTrue(FirebaseAnalytics.Event.APP_OPEN in events)
    }

    @Test
    fun storedUserReachesDashboard() {
        // The user is stored before launch, so it is already in preferences when MainActivity
        // starts.
        TestSession.storeUser("start-user", name = "Priya")
        TestSession.launch()
        compose.waitForText("Priya")
    }
}
