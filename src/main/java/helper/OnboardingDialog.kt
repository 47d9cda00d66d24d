package helper

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A message left for the reader at the end of the onboarding, with an OK button. */
class OnboardingDialog(private val activity: Activity, private val message: String) {
    fun create(): AlertDialog = MaterialAlertDialogBuilder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create()
}

/** Whether such a message waits to be shown on the next home page, and its text. */
class OnboardingState {
    var message: String = ""
    private var pending = false

    fun isDialogPending(): Boolean = pending

    fun setDialogPending(pending: Boolean) {
        this.pending = pending
    }
}
