package dialog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import app.analytics.PreferenceKeys
import de.tordevo.android.app.spon.application.MainApplication

/**
 * The prompt for the notification permission. It opens right after the web onboarding, or, when
 * the onboarding postponed it, on the home page once the reader has come back to it a few times
 * (the count is PreferenceKeys.pushPermissionDialogCounter, "push_permission_dialog_counter").
 */
class StartupDialogHandler(private val activity: Activity) {

    /** Counts this home-page visit; true on the visit that reaches the limit while notifications are off. */
    suspend fun shouldShow(context: Context): Boolean {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val dataStore = MainApplication.instance.dataStoreManager
        val visits = dataStore.getInt(PreferenceKeys.pushPermissionDialogCounter, 0, context) + 1
        dataStore.putInt(PreferenceKeys.pushPermissionDialogCounter, visits, context)
        return visits == HOME_VISITS_BEFORE_PROMPT
    }

    /** Asks for the permission (Android 13 and later; before that, notifications need none). */
    fun show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    companion object {
        const val HOME_VISITS_BEFORE_PROMPT = 5
        const val REQUEST_CODE = 4711
    }
}
