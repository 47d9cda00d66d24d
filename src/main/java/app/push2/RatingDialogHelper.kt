package app.push2

import android.app.Activity
import android.content.DialogInterface
import app.analytics.PreferenceKeys
import com.google.android.gms.common.GoogleApiAvailability
import de.tordevo.android.app.spon.application.MainApplication

/**
 * The Google Play services error dialog (services missing, outdated, disabled, ...), as
 * GoogleApiAvailability builds it: its button leads to the fix in the Play Store or the settings.
 */
object RatingDialogHelper {
    private const val REQUEST_CODE = 9000

    /**
     * The main screen's check: the dialog is shown once, after which the stored check flag is off.
     */
    fun showPlayServicesErrorDialog(activity: Activity, errorCode: Int, cancelable: Boolean) {
        if (showDialog(activity, errorCode, null, cancelable)) {
            MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.checkPlayServices, false, activity)
        }
    }

    /**
     * Shows the dialog for [errorCode]; [onClick] runs when it closes. Returns false when the
     * error has no dialog (it cannot be resolved by the user).
     */
    fun showDialog(
        activity: Activity,
        errorCode: Int,
        onClick: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ): Boolean {
        val dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, REQUEST_CODE) ?: return false
        dialog.setCancelable(cancelable)
        if (onClick != null) {
            dialog.setOnDismissListener { onClick.onClick(it, DialogInterface.BUTTON_POSITIVE) }
        }
        dialog.show()
        return true
    }
}
