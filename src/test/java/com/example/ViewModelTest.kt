/*
 * Drives FinanceViewModel and CalculatorViewModel directly, with no screens, against Room, MongoDB
 * through MongoDBManager and the local servers that StandIns starts. Each test stores its own user
 * id through TestSession, so rows from different tests never mix. It then builds a view model on
 * the application and calls it. Next it polls with settle until the background saves land. Finally
 * it reads the results back through a second Room handle and MongoDBManager.
 */
package com.example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.remote.MongoDBManager
import com.example.ui.viewmodel.CalculatorUiState
import com.example.ui.viewmodel.CalculatorViewModel
import com.example.ui.viewmodel.FinanceViewModel
import com.example.standins.StandIns
import com.mongodb.client.MongoClients
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.bson.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The view models on Room, the MongoDB stand-in and the HTTP stand-ins, without the screens. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class ViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a second handle on the database file with this name. The assertions read the view
     * models' rows through it, so the name and migration must match what the app opens.
     */
    private val db by lazy {
        Room.databaseBuilder(app, AppDatabase::class.java, "finsight_ai_database")
            .addMigrations(AppDatabase.MIGRATION_3_4).build()
    }

    /**
     * Polls for up to 15 seconds of wall time and ends with a failed assertion, "condition not
     * reached", if the condition is still false; the condition is checked once more after the
     * loop, so a late success still passes.
     */
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!until() && System.currentTimeMillis() < end) {
            // Both steps are needed. idleFor runs main-looper work the view models posted,
            // including delayed tasks up to 50 ms ahead. The real sleep lets Room and network
            // threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue("condition not reached", until())
    }

    /**
     * Types the amount key by key as a keypad would, so "2000" becomes the four calls "2", "0",
     * "0", "0".
     */
    private fun enterAmount(vm: FinanceViewModel, digits: String) = digits.forEach { vm.appendInputDigit(it.toString()) }

    @Test
    fun savedExpensesAndIncomeLandInRoomWithBudgetAndWarning() {
        TestSession.storeUser("vm-money")
        // Granted so the budget-exceeded warning can be posted and then found among the
        // notifications.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val vm = FinanceViewModel(app)
        enterAmount(vm, "2000"); vm.setCategory("Income")
        var saved = 0
        vm.saveExpense { saved++ }
        // Each save waits for its callback before the next amount is typed, because the input is
        // reset after a save; saved counts the callbacks that have run.
        settle { saved == 1 }
        enterAmount(vm, "100"); vm.setCategory("Food & Drink")
        vm.saveExpense { saved++ }
        settle { saved == 2 }
        enterAmount(vm, "80"); vm.setCategory("Food & Drink")
        vm.saveExpense { saved++ }
        settle { saved == 3 }
        enterAmount(vm, "20"); vm.setCategory("Dining") // a stored name, as the categories list offers it
        vm.saveExpense { saved++ }
        settle { saved == 4 }
        // The four rows asserted below are what show that this fifth call stored nothing.
        vm.saveExpense { saved++ } // amount back at 0: nothing is saved

        val rows = runBlocking { db.transactionDao().getAllTransactions("vm-money").first() }
        // Rows come back newest first. Expenses are stored negative and income positive.
        assertEquals(listOf(-20.0, -80.0, -100.0, 2000.0), rows.map { it.amount })
        assertEquals(listOf("Dining", "Dining", "Dining", "Income"), rows.map { it.category })
        val budgets = runBlocking { db.budgetDao().getAllBudgets("vm-money").first() }
        assertEquals(1, budgets.size)
        assertEquals("Groceries", budgets[0].category)
        // The budget's spent amount is 100 + 80 + 20 = 200 against a limit of 150, which is what
        // triggers the notification checked below.
        assertEquals(200.0, budgets[0].spentAmount, 0.001)
        assertEquals(150.0, budgets[0].limitAmount, 0.001)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notifications.any { shadowOf(it).contentTitle == "Groceries budget exceeded" })
        assertEquals(4, runBlocking { MongoDBManager.fetchTransactions("vm-money") }.size)
    }

    @Test
    fun advisorAnswersFromLocalRules() {
        TestSession.storeUser("vm-advisor")
        val vm = FinanceViewModel(app)
        // Without a collector the WhileSubscribed flows never start, vm.transactions.value stays
        // empty and the settle below would time out.
        val job = GlobalScope.launchCollect(vm)
        enterAmount(vm, "400"); vm.setCategory("Shopping")
        var saved = false
        vm.saveExpense { saved = true }
        settle { saved && vm.transactions.value.isNotEmpty() }
        vm.sendMessage("How can I save more?")
        // The advisor's reply is found by reading Room's chat table each round, not a view-model
        // field.
        settle { runBlocking { db.chatDao().getAllMessages("vm-advisor").first() }.any { it.content.contains("Reducing it by 15%") } }
        val messages = runBlocking { db.chatDao().getAllMessages("vm-advisor").first() }
        assertTrue(messages.any { it.role == "user" && it.content == "How can I save more?" })
        // No message may be left in the analysing state once the reply has arrived.
        assertTrue(messages.none { it.isAnalyzing })
        // The job must be cancelled by hand, because a GlobalScope job is not tied to the test.
        job.cancel()
    }

    @Test
    fun calculationsAreStoredPerUser() {
        TestSession.storeUser("vm-calc")
        val vm = CalculatorViewModel(app)
        // No inputs are set here, so the expected "10258" comes from the view model's starting
        // values.
        vm.performCalculation("EMI")
        settle { vm.uiState.value is CalculatorUiState.Success }
        assertEquals("10258", (vm.uiState.value as CalculatorUiState.Success).result)
        val history = runBlocking { db.calculationDao().getCalculations("vm-calc").first() }
        assertEquals(listOf("EMI"), history.map { it.type })
        // Calculation history is scoped by user id: another id sees nothing.
        assertTrue(runBlocking { db.calculationDao().getCalculations("someone-else").first() }.isEmpty())
        assertEquals("10258", runBlocking { MongoDBManager.fetchCalculationsSnapshot("vm-calc") }!!.single().result)
    }


    @Test
    fun realtimeSyncPushesLocalDataAndPullsOtherClientsRowsUntilStopped() {
        TestSession.storeUser("vm-sync")
        val vm = FinanceViewModel(app)
        enterAmount(vm, "50"); vm.setCategory("Shopping")
        var saved = false
        vm.saveExpense { saved = true }
        settle { saved }
        vm.updateProfile("Sam Sync", "sam@example.com", "555-0100")
        vm.syncLocalDataFromRemote("vm-sync")
        vm.startRealtimeSync("vm-sync")
        // The test waits for a non-empty chat snapshot in MongoDB. The profile and budget
        // assertions after it assume the push has reached them by then.
        settle { runBlocking { MongoDBManager.fetchChatMessagesSnapshot("vm-sync") }.orEmpty().isNotEmpty() }
        assertEquals("Sam Sync", runBlocking { MongoDBManager.fetchProfile("vm-sync") }!!.getString("name"))
        assertEquals(listOf("Subscriptions"), runBlocking { MongoDBManager.fetchBudgets("vm-sync") }.map { it.category })

        // Writes straight to the MongoDB collection, as another client would, without going
        // through the app.
        val remote = MongoClients.create(StandIns.mongoConnectionString).getDatabase("finsight_ai").getCollection("transactions")
        fun remoteRow(id: Int) = Document(mapOf("userId" to "vm-sync", "id" to id, "title" to "Remote $id", "amount" to -12.5,
            "category" to "Travel", "date" to "Jan 02, 2026", "timestamp" to 1_767_312_000_000L, "note" to "", "paymentMethod" to "Card"))
        remote.insertOne(remoteRow(9001))
        val titles = { runBlocking { db.transactionDao().getAllTransactions("vm-sync").first() }.map { it.title } }
        // The row can reach Room only through the realtime sync started above.
        settle { "Remote 9001" in titles() }

        vm.stopRealtimeSync()
        remote.insertOne(remoteRow(9002))
        // After stopping, 200 rounds of 50 ms looper time plus 5 ms of sleep give a pull time to
        // happen. The assertion then shows only that none arrived in that window.
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        assertFalse("Remote 9002" in titles())
    }
}

/** Keeps the view model's WhileSubscribed flows running, as a screen collecting them does. */
private fun CoroutineScope.launchCollect(vm: FinanceViewModel) = launch(Dispatchers.Main) {
    // The collector discards every value; it exists only so each of the five flows has a
    // subscriber.
    merge(vm.transactions, vm.categoryBreakdown, vm.savingsRate, vm.trendPercentage, vm.realtimeBudgets).collect {}
}
