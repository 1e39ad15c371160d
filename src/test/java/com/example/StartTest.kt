package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun nobodyStoredLeadsToOnboarding() {
        TestSession.launch()
        compose.waitForText("Get started")
    }

    @Test
    fun storedUserReachesDashboard() {
        TestSession.storeUser("start-user", name = "Priya")
        TestSession.launch()
        compose.waitForText("Priya")
    }
}
