// Stand-in for Firebase Analytics (no analytics service here): records each logged event in memory.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {
    private val events = Collections.synchronizedList(ArrayList<Pair<String, Bundle?>>())

    /** Every event logged so far, oldest first. */
    val loggedEvents: List<Pair<String, Bundle?>>
        get() = synchronized(events) { events.toList() }

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params?.let { Bundle(it) })
    }

    object Event {
        const val APP_OPEN = "app_open"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
