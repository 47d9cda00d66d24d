package app.push2

import android.app.Activity
import android.content.DialogInterface
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Tells that Google Play services are missing or out of date (the error of [errorCode]); the
 * button calls [onClick].
 */
object RatingDialogHelper {
    fun showDialog(activity: Activity, errorCode: Int, onClick: DialogInterface.OnClickListener, cancelable: Boolean) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(GoogleApiAvailability.getInstance().getErrorString(errorCode))
            .setPositiveButton(android.R.string.ok, onClick)
            .setCancelable(cancelable)
            .show()
    }
}
