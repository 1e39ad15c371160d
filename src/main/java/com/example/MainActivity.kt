/*
 * Hosts the app's only activity. On creation it starts analytics, asks for notification permission
 * on newer Android, starts the ads SDK and builds a Compose navigation graph that opens at a
 * splash route. The splash, login and signup routes look up a user id, first in shared preferences
 * and then from the Firebase current user, which is cached when found. With an id they load the
 * profile, pull remote data and start realtime sync on the shared FinanceViewModel before showing
 * the dashboard. Four view models are created once, above the graph, and handed to the screens, so
 * every destination reads the same state.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.analytics.AnalyticsManager
import com.example.ui.screens.AddExpenseScreen
import com.example.ui.screens.AnalyticsScreen
import com.example.ui.screens.CalculatorScreen
import com.example.ui.screens.ChatScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.OnboardingScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.ScanReceiptScreen
import com.example.ui.screens.SignUpScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.CalculatorViewModel
import com.example.ui.viewmodel.ChatViewModel
import com.example.ui.viewmodel.DeepAiViewModel
import com.example.ui.viewmodel.FinanceViewModel
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth

class MainActivity : ComponentActivity() {
    private val notificationPermissionRequestCode = 1001

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that the
     * method returns without asking, and on newer devices it shows the system dialog only while
     * the permission is not yet granted.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                notificationPermissionRequestCode
            )
        }
    }

    /**
     * A saved non-blank uid wins even if Firebase has no current user. A null or blank saved value
     * falls through to Firebase, and a Firebase user with a blank uid is treated as signed out, so
     * the method returns null.
     */
    private fun resolveActiveUserId(): String? {
        val prefs = getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE)
        val savedUid = prefs.getString("current_user_uid", null)
        if (!savedUid.isNullOrBlank()) return savedUid

        val authUser = FirebaseAuth.getInstance().currentUser ?: return null
        val authUid = authUser.uid.takeIf { it.isNotBlank() } ?: return null
        // commit = false applies the write in the background, so the uid is returned before it
        // reaches disk. Email and name are written only when non-null, so a null keeps any earlier
        // registered value.
        prefs.edit(commit = false) {
            putString("current_user_uid", authUid)
            authUser.email?.let { putString("registered_email", it) }
            authUser.displayName?.let { putString("registered_name", it) }
        }
        return authUid
    }

    /**
     * Both steps are needed because resolveActiveUserId checks both sources. Clearing only the
     * pref would let it re-cache the uid from Firebase, and signing out only would leave the saved
     * uid in place. Only the uid key is removed; registered_email and registered_name remain.
     */
    private fun clearActiveSession() {
        FirebaseAuth.getInstance().signOut()
        getSharedPreferences("finsight_auth_prefs", Context.MODE_PRIVATE)
            .edit(commit = false) { remove("current_user_uid") }
    }

    /**
     * launchSingleTop stops a second copy when the route is already on top, but it pops nothing.
     * Going dashboard → chat → dashboard leaves three back stack entries.
     */
    private fun navigateMain(navController: NavHostController, route: String) {
        navController.navigate(route) {
            launchSingleTop = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialize runs before logAppOpen so the event goes through an initialized manager.
        AnalyticsManager.initialize(this)
        AnalyticsManager.logAppOpen()
        requestNotificationPermissionIfNeeded()
        
        // Initialize Google Mobile Ads SDK
        MobileAds.initialize(this) {}

        setContent {
            MyApplicationTheme {
                val navController = rememberNavController()
                // These viewModel() calls sit outside the NavHost, so their owner is the activity.
                // Every destination gets the same instances, which live as long as the activity's
                // view model store.
                val viewModel: FinanceViewModel = viewModel()
                val chatViewModel: ChatViewModel = viewModel()
                val calculatorViewModel: CalculatorViewModel = viewModel()
                val deepAiViewModel: DeepAiViewModel = viewModel()

                NavHost(
                    navController = navController,
                    startDestination = "splash"
                ) {
                    composable("splash") {
                        SplashScreen(
                            onFinished = {
                                val uid = resolveActiveUserId()
                                if (uid != null) {
                                    viewModel.loadProfileFromPreferences()
                                    // The order is profile from preferences, then a one-off pull
                                    // of remote data for the uid, then the live listener.
                                    viewModel.syncLocalDataFromRemote(uid)
                                    viewModel.startRealtimeSync(uid)
                                    navController.navigate("dashboard") {
                                        // Removing splash inclusively means Back from the
                                        // dashboard or onboarding leaves the app instead of
                                        // showing splash again.
                                        popUpTo("splash") { inclusive = true }
                                    }
                                } else {
                                    navController.navigate("onboarding") {
                                        popUpTo("splash") { inclusive = true }
                                    }
                                }
                            }
                        )
                    }

                    // Both buttons lead to login and drop onboarding from the back stack, so Back
                    // from login does not return to it.
                    composable("onboarding") {
                        OnboardingScreen(
                            onGetStarted = {
                                navController.navigate("login") {
                                    popUpTo("onboarding") { inclusive = true }
                                }
                            },
                            onLogin = {
                                navController.navigate("login") {
                                    popUpTo("onboarding") { inclusive = true }
                                }
                            }
                        )
                    }

                    // The profile is loaded before the uid is resolved. If no uid is found, the
                    // user still reaches the dashboard but no remote sync starts.
                    composable("login") {
                        LoginScreen(
                            onLoginSuccess = {
                                AnalyticsManager.logLoginSuccess()
                                viewModel.loadProfileFromPreferences()
                                val uid = resolveActiveUserId() // Use resolved ID
                                if (uid != null) {
                                    viewModel.syncLocalDataFromRemote(uid)
                                    viewModel.startRealtimeSync(uid)
                                }
                                navController.navigate("dashboard") {
                                    // Popping login inclusively keeps Back on the dashboard from
                                    // reopening the login form.
                                    popUpTo("login") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                            onSignUp = {
                                navController.navigate("signup")
                            }
                        )
                    }

                    // Signup is only reached from login in this graph, so it always sits above a
                    // login entry.
                    composable("signup") {
                        SignUpScreen(
                            onSignUpSuccess = {
                                AnalyticsManager.logSignupSuccess()
                                viewModel.loadProfileFromPreferences()
                                val uid = resolveActiveUserId() // Use resolved ID
                                if (uid != null) {
                                    viewModel.syncLocalDataFromRemote(uid)
                                    viewModel.startRealtimeSync(uid)
                                }
                                navController.navigate("dashboard") {
                                    // Popping up to login, inclusive, removes login and the signup
                                    // entry above it, leaving the dashboard with nothing
                                    // signed-out behind it.
                                    popUpTo("login") { inclusive = true }
                                    launchSingleTop = true
                                }
                            },
                            onBackToLogin = {
                                navController.navigate("login") {
                                    // An existing login entry is popped with the signup above it,
                                    // then a fresh login is pushed. Back from it therefore exits
                                    // the graph rather than returning to signup.
                                    popUpTo("login") { inclusive = true }
                                }
                            }
                        )
                    }

                    // The dashboard is the hub. Each destination is pushed with launchSingleTop
                    // and the dashboard stays below it.
                    composable("dashboard") {
                        DashboardScreen(
                            viewModel = viewModel,
                            onNavigateToChat = { navigateMain(navController, "chat") },
                            onNavigateToScan = { navigateMain(navController, "scan") },
                            onNavigateToAdd = { navigateMain(navController, "add_expense") },
                            onNavigateToAnalytics = { navigateMain(navController, "analytics") },
                            onNavigateToProfile = { navigateMain(navController, "profile") },
                            onNavigateToCalculator = { navigateMain(navController, "calculator") }
                        )
                    }

                    // Chat is the only main screen backed by chatViewModel instead of the shared
                    // FinanceViewModel. navigateUp pops just this one entry.
                    composable("chat") {
                        ChatScreen(
                            viewModel = chatViewModel,
                            onBack = { navController.navigateUp() },
                            onDashboardClick = { navigateMain(navController, "dashboard") },
                            onScanClick = { navigateMain(navController, "scan") },
                            onAnalyticsClick = { navigateMain(navController, "analytics") },
                            onProfileClick = { navigateMain(navController, "profile") }
                        )
                    }

                    composable("calculator") {
                        CalculatorScreen(
                            viewModel = calculatorViewModel,
                            onBack = { navController.navigateUp() }
                        )
                    }

                    // Scan and add_expense share deepAiViewModel, so results produced while
                    // scanning are still held when the expense form opens.
                    composable("scan") {
                        ScanReceiptScreen(
                            viewModel = viewModel,
                            deepAiViewModel = deepAiViewModel,
                            onBack = { navController.navigateUp() },
                            onAddGenerated = {
                                navController.navigate("add_expense") {
                                    // The generated expense form replaces scan. Back from it then
                                    // goes to the screen that opened scan, not to the scanner.
                                    popUpTo("scan") { inclusive = true }
                                }
                            }
                        )
                    }

                    // Going add_expense → scan → generated add_expense pops scan and pushes a new
                    // add_expense. The stack then holds two add_expense entries, one above the
                    // other.
                    composable("add_expense") {
                        AddExpenseScreen(
                            viewModel = viewModel,
                            deepAiViewModel = deepAiViewModel,
                            onBack = { navController.navigateUp() },
                            onScanNavigate = { navigateMain(navController, "scan") }
                        )
                    }

                    // Analytics gets both the finance data and deepAiViewModel. Its tab callbacks
                    // use navigateMain like the other main screens.
                    composable("analytics") {
                        AnalyticsScreen(
                            viewModel = viewModel,
                            deepAiViewModel = deepAiViewModel,
                            onBack = { navController.navigateUp() },
                            onDashboardClick = { navigateMain(navController, "dashboard") },
                            onChatClick = { navigateMain(navController, "chat") },
                            onScanClick = { navigateMain(navController, "scan") },
                            onProfileClick = { navigateMain(navController, "profile") }
                        )
                    }

                    // Logout goes through the profile screen only. The other main screens offer no
                    // sign-out path in this graph.
                    composable("profile") {
                        ProfileScreen(
                            viewModel = viewModel,
                            onBack = { navController.navigateUp() },
                            onDashboardClick = { navigateMain(navController, "dashboard") },
                            onChatClick = { navigateMain(navController, "chat") },
                            onScanClick = { navigateMain(navController, "scan") },
                            onAnalyticsClick = { navigateMain(navController, "analytics") },
                            onLogout = {
                                viewModel.stopRealtimeSync()
                                clearActiveSession()
                                navController.navigate("login") {
                                    // Pops the whole back stack, so Back from login
                                    // cannot return to a signed-in screen. stopRealtimeSync runs
                                    // before the session is cleared.
                                    popUpTo(navController.graph.id) { inclusive = true }
                                    launchSingleTop = true
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
