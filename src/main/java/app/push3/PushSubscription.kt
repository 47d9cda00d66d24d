package app.push3

/**
 * One push topic of the push settings: its tag, title and description, and whether it is
 * subscribed by default when the user has chosen nothing.
 */
class PushSubscription(
    val key: String,
    val title: String,
    val description: String,
    val fallbackToAutoSubscribe: Boolean,
)
