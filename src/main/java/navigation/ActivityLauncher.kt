/*
 * Starts the system screen for this app's notification settings; the package extra names the app
 * that screen shows.
 */
package navigation

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Opens the system's notification settings of this app.
 */
object ActivityLauncher {
    fun openAppNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        context.startActivity(intent)
    }
}
