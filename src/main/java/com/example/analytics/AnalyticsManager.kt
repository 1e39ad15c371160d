/*
 * Keeps one process-wide Firebase Analytics handle and sends app events through it. initialize
 * must run first. Until then the handle is null and every log call silently drops its event. Each
 * helper maps one user action to a fixed event name and, where needed, a Bundle of parameters.
 */
package com.example.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsManager {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun initialize(context: Context) {
        // Repeat calls keep the first instance. The application context is passed so the handle
        // never holds a shorter-lived context, such as an activity, that the caller gave.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)
        }
    }

    fun logEvent(eventName: String, params: Bundle? = null) {
        // The ?. call makes this a no-op before initialize. A null params sends the event with no
        // parameters.
        firebaseAnalytics?.logEvent(eventName, params)
    }

    fun logAppOpen() {
        // APP_OPEN is Firebase's predefined event constant, unlike the custom string names the
        // other helpers use.
        logEvent(FirebaseAnalytics.Event.APP_OPEN)
    }

    fun logLoginSuccess() {
        logEvent("login_success")
    }

    fun logSignupSuccess() {
        logEvent("signup_success")
    }

    fun logExpenseAdded(amount: Double, category: String) {
        val params = Bundle().apply {
            putDouble("amount", amount)
            putString("category", category)
        }
        logEvent("expense_added", params)
    }

    fun logIncomeAdded(amount: Double) {
        val params = Bundle().apply {
            putDouble("amount", amount)
        }
        logEvent("income_added", params)
    }

    fun logReceiptScanned() {
        logEvent("receipt_scanned")
    }

    fun logAiChatUsed() {
        logEvent("ai_chat_used")
    }

    fun logBudgetCreated(amount: Double) {
        val params = Bundle().apply {
            putDouble("amount", amount)
        }
        logEvent("budget_created", params)
    }

    fun logGoalCreated(name: String, target: Double) {
        val params = Bundle().apply {
            putString("name", name)
            putDouble("target_amount", target)
        }
        logEvent("goal_created", params)
    }

    fun logReportGenerated(type: String) {
        val params = Bundle().apply {
            putString("type", type)
        }
        logEvent("report_generated", params)
    }
}
