package app.push

/**
 * The vibration of a push notification on systems without notification channels.
 */
object PushVibration {
    fun pattern(): LongArray = longArrayOf(0L, 300L, 200L, 300L)
}
