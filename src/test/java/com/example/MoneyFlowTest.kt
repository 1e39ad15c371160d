/*
 * Exercises the dashboard, the add-transaction keypad and the receipt scan through MainActivity,
 * plus one direct ReceiptParser check. Tests start with launch, which stores a user and waits for
 * the greeting. The add helper enters amounts key by key and then returns to the dashboard.
 * Receipt scans answer the app's GET_CONTENT request with a generated PNG through Robolectric's
 * activity shadow. Results are checked both on screen and in the remote store.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.remote.MongoDBManager
import com.example.standins.StandIns
import com.example.util.ReceiptParser
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Dashboard, add expense and receipt scan, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
class MoneyFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by launch; pick dereferences it with !!, so launch must run before any pick.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closing the activity also ends its view model's realtime sync loop. */
    @After
    fun finish() = TestSession.finish()

    private fun launch(uid: String, name: String = "Test User") {
        TestSession.storeUser(uid, name)
        scenario = TestSession.launch()
        compose.waitForText("Hello, $name")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun tap(label: String) = compose.onNodeWithText(label).performClick()

    /**
     * Each digit is pressed as its own keypad button, and waiting for Hello confirms that Save
     * returned to the dashboard.
     */
    private fun add(digits: String, category: String, title: String = "") {
        tap("Add")
        compose.waitForText("Add transaction")
        digits.forEach { click(it.toString()) }
        if (title.isNotEmpty()) compose.onNodeWithText("Title").performTextInput(title)
        click(category)
        click("Save")
        compose.waitForText("Hello")
    }

    @Test
    fun dashboardFollowsAddedAndDeletedTransactions() {
        launch("flow-user", "Maya")
        add("2000", "Income")
        add("450", "Food & Drink", "Groceries run")
        add("50", "Shopping", "Shoes")
        // In these strings a $ before a digit is literal text, not a template; income 2000 less
        // 450 and 50 leaves 1500, a 75.0% savings rate from 1500/2000.
        compose.waitForText("$1500.00")
        compose.waitForText("75.0%")
        compose.waitForText("Dining $450.00")
        compose.waitForText("Groceries: $450.00 of")
        compose.waitForText("Subscriptions: $50.00 of")
        compose.waitForText("-$50.00")

        compose.onNodeWithContentDescription("Delete Shoes").performScrollTo().performClick()
        // Deleting the 50 expense gives 2000 − 450 = 1550, and 1550/2000 = 77.5%.
        compose.waitForText("77.5%")
        compose.waitForText("$1550.00")
        compose.waitForText("Subscriptions: $0.00 of")
    }

    @Test
    fun zeroAmountSavesNothing() {
        launch("zero-user")
        tap("Add")
        click("5")
        // Typing 5 and then backspace leaves an amount of zero, so Save must keep the add screen
        // open.
        compose.onNodeWithContentDescription("Backspace").performClick()
        click("Save")
        compose.waitForIdle()
        compose.onNodeWithText("Add transaction").assertExists()
        compose.onNodeWithContentDescription("Back").performScrollTo().performClick()
        compose.waitForText("No transactions yet")
    }

    @Test
    fun scannedReceiptPrefillsTheExpense() {
        launch("scan-user")
        val receipt = receiptImage()
        pick(receipt)
        // Reading the image can take long, hence the longer timeout on the first expected field.
        compose.waitForText("Merchant: Starbucks", timeoutMs = 60_000)
        compose.waitForText("Amount: $15.75")
        compose.waitForText("Date: Mar 15, 2025")
        compose.waitForText("Category: Food & Drink")
        click("Save")
        compose.waitForText("-$15.75")
        compose.waitForText("Dining · Mar 15, 2025")
        // Exactly one remote row of −15.75 shows that the expense was stored as negative and only
        // once.
        assertEquals(listOf(-15.75), runBlocking { MongoDBManager.fetchTransactionsSnapshot("scan-user") }!!.map { it.amount })

        // Out of DeepAI credits: the original image is read instead.
        StandIns.http.deepAiCreditsExhausted = true
        try {
            pick(receipt)
            compose.waitForText("Merchant: Starbucks", timeoutMs = 60_000)
        } finally {
            StandIns.http.deepAiCreditsExhausted = false
        }

        // Not an image: the error shows on the scan screen.
        click("Save")
        pick(File.createTempFile("note", ".txt").apply { writeText("not an image") })
        compose.waitForText("DeepAI request failed with HTTP 400", timeoutMs = 30_000)
    }

    @Test
    fun receiptParserTakesTheWholeTotalAndTheRealReceiptNumber() {
        val parsed = ReceiptParser.parse(
            "Corner Shop\nTransaction approved\nReceipt # 84213\nTotal 1,249.50\nAmount tendered 1,300.00\nChange 50.50"
        )
        // The comma-grouped total 1,249.50 must be read whole, not as the tendered 1,300.00 or the
        // change of 50.50.
        assertEquals(1249.50, parsed.totalAmount, 0.001)
        assertEquals("84213", parsed.receiptNumber)
    }

    private fun pick(file: File) {
        compose.waitForText("Hello")
        tap("Scan")
        tap("Choose receipt image")
        // No picker is shown: the started GET_CONTENT request is answered directly with the file's
        // URI and RESULT_OK, which reaches the screen's launcher callback.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun receiptImage(): File {
        val lines = listOf("Starbucks", "Mar 15, 2025", "Latte 9.50", "Muffin 5.05", "Tax 1.20", "Total 15.75")
        // A 600 × 420 white canvas with six lines at 32 pt, 60 px apart from y = 60, so the last
        // baseline is at 60 + 5·60 = 360, inside the image.
        val image = BufferedImage(600, 420, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 32)
            lines.forEachIndexed { i, line -> drawString(line, 40, 60 + i * 60) }
            dispose()
        }
        return File.createTempFile("receipt", ".png").also { ImageIO.write(image, "png", it) }
    }
}
