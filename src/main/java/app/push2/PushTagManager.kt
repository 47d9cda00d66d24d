package app.push2

import app.session.PushPreferences

/**
 * Push-tag registration. Only the developer screen's test-topic toggle is here; the registration
 * at the push server is the push area's (issue 9), whose PushTagManager takes this one's place.
 */
object PushTagManager {
    fun toggleTestTagSubscription(subscribe: Boolean) {
        PushPreferences.setTestTopicSubscribed(subscribe)
    }
}
