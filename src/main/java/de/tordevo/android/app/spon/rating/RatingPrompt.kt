package de.tordevo.android.app.spon.rating

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.withResumed
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.analytics.SettingsKeyRegistry
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import settings.SettingsHelper
import app.util.DialogStyler
import app.util2.DarkModeDetector

/**
 * Rating prompt manager.
 *
 * Logic:
 * - First time: the state is initialized. Show after 7 days. If "Later": show again after 10 days.
 * - Rated ≥ 4 stars: show the store rating dialog
 * - Rated < 4 stars: show feedback request as separate AlertDialog
 * - After a rating: never show again.
 */
object RatingPrompt {

    /**
     * Parse the stored rating state string to the enum.
     */
    private fun parseState(value: String): SettingsHelper {
        return try {
            // The strings stored under ratingState must match the enum constant names exactly,
            // because valueOf is case-sensitive.
            SettingsHelper.valueOf(value)
        } catch (e: IllegalArgumentException) {
            // An empty string or any unknown value falls back to UNINITIALIZED. First launch and
            // unreadable values therefore both restart tracking.
            SettingsHelper.UNINITIALIZED
        }
    }

    /**
     * Check if minimum interval has elapsed since last prompt.
     */
    private suspend fun isIntervalElapsed(
        intervalMillis: Long,
        context: Context
    ): Boolean {
        val timestamp = MainApplication.instance.dataStoreManager.getLong(
            SettingsKeyRegistry.ratingTimestamp,
            context = context
        )
        // The comparison is strict. With a stored timestamp T and seven days (604,800,000 ms), the
        // prompt is due only once now exceeds T + 604,800,000.
        return System.currentTimeMillis() > timestamp + intervalMillis
    }

    /**
     * Open a feedback e-mail.
     */
    private fun sendFeedbackEmail(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        val mailAddress = MainApplication.instance.getString(R.string.android_feedback_mail_address)
        val mailSubject = MainApplication.instance.getString(R.string.android_feedback_mail_subject)
        val mailUri = "$mailAddress&subject=${Uri.encode(mailSubject)}"
        intent.data = Uri.parse(mailUri)
        // The mail app is not started from an activity that is already finishing.
        if (!activity.isFinishing) {
            activity.startActivity(intent)
        }
    }

    /**
     * Show feedback dialog (low rating: e.g., 1-3 stars).
     */
    private fun showFeedbackDialog(activity: FragmentActivity) {
        // A null negative listener only dismisses the dialog.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.inapprating_feedback_title))
            .setMessage(activity.getString(R.string.inapprating_feedback_description))
            .setCancelable(true)
            .setPositiveButton(
                activity.getString(R.string.inapprating_dialog_positive_text)
            ) { dialogInterface, which -> onFeedbackConfirmed(activity, dialogInterface, which) }
            .setNegativeButton(
                activity.getString(R.string.inapprating_dialog_negative_text),
                null as DialogInterface.OnClickListener?
            )
            .create()

        DialogStyler.INSTANCE.styleDialog(dialog)
    }

    /**
     * Handle feedback email confirmation.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onFeedbackConfirmed(activity: FragmentActivity, dialog: DialogInterface, which: Int) {
        sendFeedbackEmail(activity)
    }

    /**
     * Show rating dialog for store listing (high rating: 4-5 stars).
     */
    private fun showRatingDialog(activity: FragmentActivity) {
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.inapprating_rating_title))
            .setMessage(activity.getString(R.string.inapprating_rating_description))
            .setCancelable(true)
            .setPositiveButton(
                activity.getString(R.string.inapprating_rating_positive_text)
            ) { dialogInterface: DialogInterface?, which: Int ->
                openStoreListing(activity, dialogInterface, which)
            }
            .setNegativeButton(
                activity.getString(R.string.inapprating_rating_negative_text),
                null as DialogInterface.OnClickListener?
            )
            .create()

        DialogStyler.INSTANCE.styleDialog(dialog)
    }

    /**
     * Open app store listing page.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun openStoreListing(activity: FragmentActivity, dialog: DialogInterface?, which: Int) {
        val marketUrl = "${activity.getString(R.string.android_market_base_url)}${activity.getString(R.string.android_market_url)}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
        activity.startActivity(intent)
    }

    /**
     * Show the star rating dialog once the activity is in the RESUMED state.
     */
    private suspend fun showRatingDialogWhenResumed(activity: FragmentActivity) {
        // This suspends until the activity is RESUMED, so the dialog is never created for a
        // stopped activity.
        activity.lifecycle.withResumed {
            // Dark mode is read when the block runs and selects between the paired colour
            // resources below.
            val darkMode = DarkModeDetector.isDarkMode(MainApplication.instance)
            // No star is preselected. The dialog cannot be closed with back or an outside tap,
            // only through its buttons.
            RatingDialog.Builder()
                .setTitle(activity.getString(2131886125))
                .setDescription(activity.getString(2131886123))
                .setPositiveButtonText(activity.getString(2131886124))
                .setNoteDescriptions(
                    listOf(
                        activity.getString(2131886137),
                        activity.getString(2131886138),
                        activity.getString(2131886139),
                        activity.getString(2131886140),
                        activity.getString(2131886141)
                    )
                )
                .setDefaultRating(0)
                .setNeutralButtonText(activity.getString(2131886142))
                .setNegativeButtonText(activity.getString(2131886126))
                .setCommentInputEnabled(false)
                .setStarColor(if (darkMode) 2131100449 else 2131099684)
                .setNoteDescriptionTextColor(if (darkMode) 2131100448 else 2131099683)
                .setTitleTextColor(if (darkMode) 2131100448 else 2131099683)
                .setDescriptionTextColor(if (darkMode) 2131100448 else 2131099683)
                .setCommentTextColor(if (darkMode) 2131100448 else 2131099683)
                .setCommentBackgroundColor(if (darkMode) 2131100447 else 2131099682)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .create(activity)
                .show()
        }
    }

    /**
     * Public method to show the follow-up dialog for the user's rating.
     * High ratings show the store dialog; low ratings show the feedback dialog.
     */
    fun showRatingRequest(activity: FragmentActivity, rating: Int) {
        // The threshold is 4, so ratings up to 3 ask for feedback and 4 or more ask for a store
        // rating.
        if (rating < 4) {
            // Request feedback via email
            setNeverShowAgain(activity)
            // The state is set to SHOW_NEVER before the follow-up dialog. Dismissing that dialog
            // with either button therefore does not bring the prompt back.
            showFeedbackDialog(activity)
        } else {
            // Request store rating
            setNeverShowAgain(activity)
            showRatingDialog(activity)
        }
    }

    /**
     * Mark as never show again.
     */
    fun setNeverShowAgain(context: Context) {
        // The value must spell the SHOW_NEVER constant. Any other spelling parses as UNINITIALIZED
        // and starts the first-time cycle again.
        MainApplication.instance.dataStoreManager.putString(
            SettingsKeyRegistry.ratingState,
            "SHOW_NEVER",
            context
        )
    }

    /**
     * Schedule the prompt to be shown again later.
     */
    fun scheduleShowLater(context: Context) {
        MainApplication.instance.dataStoreManager.putString(
            SettingsKeyRegistry.ratingState,
            "SHOW_LATER",
            context
        )
        // Resetting the timestamp makes the ten-day interval count from this call, not from the
        // first recorded launch.
        MainApplication.instance.dataStoreManager.putLong(
            SettingsKeyRegistry.ratingTimestamp,
            System.currentTimeMillis(),
            context
        )
    }

    /**
     * Check and show rating prompt if conditions are met.
     * Logic: first time (7d interval), or later (10d interval).
     */
    suspend fun checkAndShowRating(activity: FragmentActivity): Boolean {
        val stateValue = MainApplication.instance.dataStoreManager.getString(
            SettingsKeyRegistry.ratingState,
            "",
            context = activity
        )
        val state = parseState(stateValue)

        // Uninitialized: start first-time tracking
        if (state == SettingsHelper.UNINITIALIZED) {
            // This call only records the state and start time, so a prompt can appear at the
            // earliest on a later check.
            MainApplication.instance.dataStoreManager.putString(
                SettingsKeyRegistry.ratingState,
                "SHOW_FIRST_TIME",
                activity
            )
            MainApplication.instance.dataStoreManager.putLong(
                SettingsKeyRegistry.ratingTimestamp,
                System.currentTimeMillis(),
                activity
            )
            // The return value is true only when the star dialog was shown.
            return false
        }

        // First time prompt (7 days interval)
        if (state == SettingsHelper.SHOW_FIRST_TIME) {
            // This is 604,800,000 ms. The Long literal keeps the arithmetic in the timestamp's
            // type.
            val sevenDays = 1000L * 60 * 60 * 24 * 7
            if (isIntervalElapsed(sevenDays, activity)) {
                // The stored state is not changed here. It stays until setNeverShowAgain or
                // scheduleShowLater writes a new one, so later checks return true again while the
                // state is unchanged.
                showRatingDialogWhenResumed(activity)
                return true
            }
        }

        // Later prompt (10 days interval)
        if (state == SettingsHelper.SHOW_LATER) {
            // This is 864,000,000 ms, measured from the timestamp written by scheduleShowLater.
            val tenDays = 1000L * 60 * 60 * 24 * 10
            if (isIntervalElapsed(tenDays, activity)) {
                showRatingDialogWhenResumed(activity)
                return true
            }
        }

        // SHOW_NEVER and states whose interval has not yet elapsed end here.
        return false
    }
}
