package app.util2

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebView
import app.session.PushPreferences

/**
 * Tells whether the app shows its dark theme: the user's setting "dark_mode_on" or "dark_mode_off",
 * else ("dark_mode_system") the night bit of the current configuration.
 */
object DarkModeDetector {
    @JvmField
    val instance = this

    @JvmStatic
    fun isDarkModeEnabled(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        when (PushPreferences.getDarkModeSetting()) {
            "dark_mode_on" -> true
            "dark_mode_off" -> false
            else -> isDarkModeEnabled(context)
        }

    @JvmStatic
    fun isDarkModeActive(context: Context): Boolean = isDarkMode(context)

    /** Lets [webView] darken pages without a dark style of their own while the app is dark. */
    @JvmStatic
    fun applyDarkMode(webView: WebView, context: Context) {
        if (Build.VERSION.SDK_INT >= 33) webView.settings.isAlgorithmicDarkeningAllowed = isDarkMode(context)
    }
}
