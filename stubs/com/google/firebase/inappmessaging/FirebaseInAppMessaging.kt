/*
 * Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging), which is
 * not served on Maven Central and whose campaigns come from Firebase's servers. It has only the
 * members the app calls: it records and logs each triggered event instead of showing a campaign.
 */
package com.google.firebase.inappmessaging

import android.util.Log

class FirebaseInAppMessaging private constructor() {
    private val events = mutableListOf<String>()

    /** The events triggered so far, oldest first. */
    val triggeredEvents: List<String> get() = synchronized(events) { events.toList() }

    fun triggerEvent(eventName: String) {
        Log.d("FIAM", "triggerEvent: $eventName")
        synchronized(events) { events.add(eventName) }
    }

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance(): FirebaseInAppMessaging = instance
    }
}
