package app.push2

import app.push.PushNotification

/**
 * Remembers the pushes shown lately; the same push (title, text and url) delivered again within
 * an hour is a duplicate.
 */
object PushDuplicateFilter {
    private const val WINDOW_MS = 60 * 60 * 1000L
    private val seen = LinkedHashMap<String, Long>()

    @Synchronized
    fun isDuplicateNotification(notification: PushNotification): Boolean {
        val now = System.currentTimeMillis()
        seen.entries.removeAll { now - it.value > WINDOW_MS }
        val key = listOf(notification.title, notification.text, notification.url).joinToString("\u0000")
        if (seen.containsKey(key)) return true
        seen[key] = now
        return false
    }
}
