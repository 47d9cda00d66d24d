package tracking

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Records where the reader is in the main screen (tab chosen, top-level page shown) as Crashlytics
 * keys and log lines, so a crash report tells which screen it came from.
 */
object ContentTracker {
    private const val SCREEN_KEY = "main_screen_view"
    private var current: String? = null

    suspend fun trackBottomNavigation(trackingName: String, context: Context) {
        record("tab:$trackingName")
    }

    fun trackTopLevelView() {
        record(current ?: "top-level")
    }

    /** The web views were set up anew: nothing is shown yet. */
    fun reset() {
        current = null
        FirebaseCrashlytics.getInstance().setCustomKey(SCREEN_KEY, "")
    }

    /** The lower web view was closed. */
    fun clear() {
        FirebaseCrashlytics.getInstance().log("closed lower web view")
    }

    fun pause() {
        FirebaseCrashlytics.getInstance().log("paused ${current.orEmpty()}")
    }

    private fun record(view: String) {
        current = view
        FirebaseCrashlytics.getInstance().setCustomKey(SCREEN_KEY, view)
        FirebaseCrashlytics.getInstance().log("view $view")
    }
}
