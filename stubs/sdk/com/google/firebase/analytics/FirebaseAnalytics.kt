// Stand-in for Firebase Analytics (see com.google.firebase.FirebaseApp): keeps and logs each event.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /** Every event handed to logEvent, in order. */
    val loggedEvents = mutableListOf<Pair<String, Bundle?>>()

    /**
     * Only stores and logs the event; the real one uploads it.
     */
    fun logEvent(name: String, params: Bundle?) {
        loggedEvents += name to params
        Log.i("FirebaseAnalytics", "event $name: $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
