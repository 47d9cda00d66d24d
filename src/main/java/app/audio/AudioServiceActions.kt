package app.audio

/** The service message code for a notification's (or starter's) intent action; 0 for none. */
object AudioServiceActions {
    /** Refreshes the media session and the car's browse content (after a purchase). */
    const val REFRESH = 116

    fun messageCodeFor(action: String?): Int = when (action) {
        "audioservice.INTENT_ACTION_PLAY" -> 102
        "audioservice.INTENT_ACTION_PAUSE" -> 101
        "audioservice.INTENT_ACTION_REWIND" -> 103
        "audioservice.INTENT_ACTION_FORWARD" -> 104
        "audioservice.INTENT_ACTION_STOP_SERVICE" -> 105
        "audioservice.INTENT_ACTION_SKIP_PREVIOUS" -> 113
        "audioservice.INTENT_ACTION_SKIP_NEXT" -> 114
        "audioservice.INTENT_ACTION_REFRESH_SESSION_AND_MEDIA_CONTENT" -> REFRESH
        else -> 0
    }
}
