/*
 * Checks the analytics, chat, calculator and profile screens against what lands in the app's Room
 * database, the remote store and the analytics log. Each test stores a user, seeds transactions
 * for that uid straight into the database and launches the app. It then reaches a screen through a
 * dashboard link. Asynchronous results are awaited with waitFor, which drains the main looper on
 * each poll.
 */
package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.model.Transaction
import com.example.data.remote.MongoDBManager
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Analytics, chat, calculator and profile, reached from the dashboard's links. */
@RunWith(AndroidJUnit4::class)
class InsightsFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun finish() = TestSession.finish()

    /**
     * Lazy, so the database opens only in tests that use it; it uses the app's database name and
     * migration, so the launched app reads the seeded rows.
     */
    private val db by lazy {
        Room.databaseBuilder(TestSession.context, AppDatabase::class.java, "finsight_ai_database")
            .addMigrations(AppDatabase.MIGRATION_3_4).build()
    }
    private val prefs get() = TestSession.context.getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE)

    /**
     * Each pair becomes one transaction whose title and category are both the pair's text; the
     * tests treat negative amounts as spending and positive ones as income.
     */
    private fun seed(uid: String, vararg rows: Pair<String, Double>) = runBlocking {
        rows.forEach { (category, amount) ->
            db.transactionDao().insertTransaction(Transaction(userId = uid, title = category, amount = amount, category = category, date = "today"))
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Opens a screen through the dashboard link with this text, once the dashboard shows. */
    private fun open(link: String) {
        // Exact match, so the link is not confused with longer texts that only contain the same
        // word.
        compose.waitForText(link, substring = false)
        compose.onNodeWithText(link).performClick()
    }

    /**
     * Under Robolectric, posted main-thread work runs only when the looper is idled, so each poll
     * runs it before testing the condition; it gives up after 15 s.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun analyticsShowsFiguresAndBothReports() {
        TestSession.storeUser("ins-analytics")
        seed("ins-analytics", "Income" to 1000.0, "Dining" to -150.0, "Travel" to -50.0)
        TestSession.launch()
        open("Analytics")
        // Spending is 150 + 50 = 200, so Dining is 150/200 = 75% and Travel 25%; the savings rate
        // is (1000 − 200)/1000 = 80%.
        compose.waitForText("\$150.00  75%")
        compose.waitForText("\$50.00  25%")
        compose.waitForText("Savings rate: 80.0%")
        compose.waitForText("Trend: +100.0% vs last month")
        click("Expense summary")
        compose.waitForText("dining at \$150.00; travel at \$50.00")
        click("Monthly story")
        compose.waitForText("current month spending at \$200.00")
        // Collects the type of every report_generated event, so the check holds whatever else was
        // logged.
        val reports = FirebaseAnalytics.getInstance(TestSession.context).loggedEvents
            .filter { it.first == "report_generated" }.map { it.second?.getString("type") }
        assertTrue(reports.containsAll(listOf("expense_summary", "monthly_story")))
    }

    @Test
    fun chatReplyThenClearHistory() {
        TestSession.storeUser("ins-chat")
        seed("ins-chat", "Dining" to -80.0)
        TestSession.launch()
        open("Chat")
        compose.onNode(hasSetTextAction()).performTextInput("Where does my Dining money go?")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText("On Dining you spent ₹80")
        compose.onNodeWithText("Clear history").performClick()
        compose.waitForText("Chat cleared.")
        // Polls until no node containing You asked remains, even though the confirmation text has
        // already appeared.
        waitFor { compose.onAllNodesWithText("You asked", substring = true).fetchSemanticsNodes().isEmpty() }
        val stored = runBlocking { db.chatDao().getAllMessages("ins-chat").first() }
        // Clearing leaves exactly one stored message for this user, the confirmation itself.
        assertEquals(1, stored.size)
        assertTrue(stored[0].content.startsWith("Chat cleared."))
    }

    @Test
    fun calculatorResultsLandInHistory() {
        TestSession.storeUser("ins-calc")
        TestSession.launch()
        open("Calculator")
        click("Calculate")
        // The default inputs give 10258: with r = 8.5%/12 and 60 months, 500000 · r · (1+r)^60 /
        // ((1+r)^60 − 1) ≈ 10258.
        compose.waitForText("= 10258")
        // Waits until two nodes carry the EMI description before switching type.
        waitFor { compose.onAllNodesWithText("EMI for loan 500000 at 8.5% for 5 years").fetchSemanticsNodes().size == 2 }
        click("Percentage")
        click("Calculate")
        compose.waitForText("= 375")
        val history = runBlocking { db.calculationDao().getCalculations("ins-calc").first() }
        // Compared as a set, so the order in which history is stored or returned does not matter.
        assertEquals(setOf("EMI" to "10258", "Percentage" to "375"), history.map { it.type to it.result }.toSet())
        click("Clear history")
        compose.waitForText("No calculations yet")
    }

    @Test
    fun profileEditCurrencyResetAndLogout() {
        TestSession.storeUser("ins-profile", name = "Asha Rao")
        seed("ins-profile", "Shopping" to -120.0)
        val scenario = TestSession.launch()
        open("Profile")
        compose.onNodeWithText("Asha Rao").performTextReplacement("Asha Menon")
        click("Save profile")
        // Checked right after the click with no waiting, so the save must reach the auth
        // preferences synchronously; the remote copy is polled below.
        assertEquals("Asha Menon", prefs.getString("registered_name", null))
        waitFor { runBlocking { MongoDBManager.fetchProfile("ins-profile") }?.getString("name") == "Asha Menon" }

        click("INR (₹)")
        compose.waitForText("Currency: ₹")
        click("Analytics")
        // The single 120 expense is 100% of spending, shown with the newly chosen rupee symbol.
        compose.waitForText("₹120.00  100%")
        click("Profile")
        click("Dashboard")
        open("Profile")

        click("Reset data")
        compose.onNodeWithText("Reset").performClick()
        waitFor { runBlocking { db.transactionDao().getAllTransactions("ins-profile").first() }.isEmpty() }
        // Reset must empty both the local table and the remote store for this uid.
        waitFor { runBlocking { MongoDBManager.fetchTransactions("ins-profile") }.isEmpty() }

        click("Log out")
        compose.waitForText("Log in")
        assertTrue(!prefs.contains("current_user_uid"))
        // Back from the login screen leaves the app: no signed-in screen comes back.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shadowOf(Looper.getMainLooper()).idle()
        listOf("Log out", "Save profile", "Calculator").forEach {
            assertTrue(compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty())
        }
    }
}
