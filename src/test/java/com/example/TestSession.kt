package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.standins.StandIns
import org.robolectric.Shadows.shadowOf

/** Starts the stand-ins and opens MainActivity the way a user does, signed in or not. */
object TestSession {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun storeUser(uid: String, name: String = "Test User", email: String = "$uid@example.com") {
        StandIns.start()
        context.getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE).edit()
            .putString("current_user_uid", uid)
            .putString("registered_name", name)
            .putString("registered_email", email)
            .commit()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(): ActivityScenario<MainActivity> {
        StandIns.start()
        // Lifecycle keeps the first test's Application in a static; view models must get this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Closes the test's activity, so that its view models stop syncing before the next test. */
    fun finish() {
        scenario?.close()
        scenario = null
    }
}

/** Waits until a node shows [text], letting Room, network and main-looper work finish meanwhile. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
