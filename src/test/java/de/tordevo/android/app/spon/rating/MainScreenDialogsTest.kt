/*
 * Drives the rating prompt's schedule and dialogs, the feedback and account-status dialogs, and
 * the Play services error dialog against a MainContentActivity host. The rating state and its
 * timestamp live in the app's DataStore; storeRating writes both and waits until they read back,
 * and due() runs RatingPrompt.checkAndShowRating, whose result tells whether the prompt is shown.
 * Every press acts on ShadowDialog's latest dialog and then runs the main looper, so a chain of
 * dialogs is followed by pressing through it in order.
 */
package de.tordevo.android.app.spon.rating

import de.tordevo.android.app.spon.awaitMain
import android.content.Intent
import android.net.Uri
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.tordevo.android.app.spon.mainscreen.current
import de.tordevo.android.app.spon.mainscreen.loaded
import de.tordevo.android.app.spon.activities.MainContentActivity
import app.analytics.PreferenceKeys
import app.analytics.SettingsKeyRegistry
import app.push2.RatingDialogHelper
import app.util.UrlUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ui.feedback.FeedbackDialogs

/** The rating prompt, the feedback dialogs and the Play-services dialog the main screen shows. */
@RunWith(RobolectricTestRunner::class)
class MainScreenDialogsTest {
    /**
     * Read on each access so it follows the application of the running test.
     */
    private val app get() = MainApplication.instance
    private val store get() = app.dataStoreManager
    /**
     * One day in milliseconds, 86,400,000; a Long, so 400 days, about 3.5e10, does not overflow
     * Int arithmetic.
     */
    private val day = 24 * 60 * 60 * 1000L
    /** The main screen, which answers the rating dialog and ends the redirect chain. */
    private val host = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()

    /**
     * An empty string means no state has been stored yet.
     */
    private fun state() = runBlocking { store.getString(SettingsKeyRegistry.ratingState, "", app) }

    /** Stores [state] and a prompt timestamp [daysAgo] days back. */
    private fun storeRating(state: String, daysAgo: Int) {
        // For 8 days this is now minus 691,200,000 ms.
        val time = System.currentTimeMillis() - daysAgo * day
        store.putString(SettingsKeyRegistry.ratingState, state, app)
        store.putLong(SettingsKeyRegistry.ratingTimestamp, time, app)
        // The writes are asynchronous, so this waits until both values read back exactly as
        // written.
        awaitMain { state() == state && runBlocking { store.getLong(SettingsKeyRegistry.ratingTimestamp, 0L, app) } == time }
    }

    private fun due(): Boolean = runBlocking { RatingPrompt.checkAndShowRating(host) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Running the looper lets the click's dismissal and any follow-up dialog happen before the
        // next step.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun afterSevenDaysFiveStarsOpenTheStoreListingAndThePromptEnds() {
        // The first check is never due, but it records SHOW_FIRST_TIME.
        assertFalse(due())
        awaitMain { state() == "SHOW_FIRST_TIME" }
        // Six days is not yet due and eight days is, which brackets the seven-day wait.
        storeRating("SHOW_FIRST_TIME", 6)
        assertFalse(due())
        storeRating("SHOW_FIRST_TIME", 8)
        assertTrue(due())
        ShadowLooper.idleMainLooper()
        // Setting the stars updates the note text at once.
        dialog().findViewById<RatingBar>(R.id.rating_dialog_stars)!!.rating = 5f
        assertEquals("Excellent!", dialog().findViewById<TextView>(R.id.rating_dialog_note)!!.text.toString())
        // The first positive submits the rating; the second answers the follow-up dialog.
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_POSITIVE) // "Rate"
        val listing = shadowOf(host).nextStartedActivity
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=de.tordevo.android.app.spon"), listing.data)
        awaitMain { state() == "SHOW_NEVER" }
        // Once SHOW_NEVER is stored, the prompt stays off even after 400 days.
        storeRating("SHOW_NEVER", 400)
        assertFalse(due())
    }

    @Test
    fun laterWaitsTenDaysAndFewStarsAskForAFeedbackMail() {
        storeRating("SHOW_FIRST_TIME", 8)
        assertTrue(due())
        ShadowLooper.idleMainLooper()
        press(AlertDialog.BUTTON_NEUTRAL) // "Later"
        awaitMain { state() == "SHOW_LATER" }
        // Right after "Later" the prompt is not due; it returns only past the ten-day mark, as 9
        // and 11 days show.
        assertFalse(due())
        storeRating("SHOW_LATER", 9)
        assertFalse(due())
        storeRating("SHOW_LATER", 11)
        assertTrue(due())
        ShadowLooper.idleMainLooper()
        // Two stars make the follow-up offer a feedback mail instead of the store listing.
        dialog().findViewById<RatingBar>(R.id.rating_dialog_stars)!!.rating = 2f
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_POSITIVE) // "Write a mail"
        val mail = shadowOf(host).nextStartedActivity
        assertEquals("mailto:?to=feedback@news.example&subject=Feedback%20on%20the%20app", mail.dataString)
        awaitMain { state() == "SHOW_NEVER" }
    }

    @Test
    fun feedbackMailAndTheRedirectChainEndingInTheHost() {
        FeedbackDialogs.instance.showSendFeedbackDialog(host)
        press(AlertDialog.BUTTON_POSITIVE)
        val mail = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        // Unlike the rating path's mail, this one carries a prefilled body.
        assertEquals("mailto:?to=feedback@news.example&subject=Feedback%20on%20the%20app&body=Your%20message%3A%20...", mail.dataString)

        FeedbackDialogs.showAccountStatus(host, "https://news.example/account/status")
        // The account-status chain: "Not now" leads to a confirmation, and "Skip" ends in the
        // cancel notice with the host still on the home URL.
        press(AlertDialog.BUTTON_NEGATIVE) // "Not now": the confirmation follows
        press(AlertDialog.BUTTON_NEGATIVE) // "Skip": the cancel notice
        assertEquals("Nothing was changed.", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(UrlUtils.getHomeUrl(), loaded(current(host)))
        FeedbackDialogs.showAccountStatus(host, "https://news.example/account/status")
        press(AlertDialog.BUTTON_NEGATIVE)
        // Pressing "Open page" on the confirmation instead loads the status URL in the host's
        // current web view.
        press(AlertDialog.BUTTON_POSITIVE) // "Open page"
        assertEquals("https://news.example/account/status", loaded(current(host)))

        FeedbackDialogs.showLinkError(host)
        assertEquals("That did not work. Please try again later.", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun missingPlayServicesShowTheirErrorDialogOnce() {
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app)
        // No shadow is applied here, so the real check fails and the error-dialog path is the one
        // taken.
        assertNotEquals(ConnectionResult.SUCCESS, code)
        RatingDialogHelper.showPlayServicesErrorDialog(host, code, cancelable = true)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        // Showing the dialog stores checkPlayServices as false, with true read back when the key
        // is absent, so the dialog is not shown again.
        awaitMain { !runBlocking { store.getBoolean(PreferenceKeys.checkPlayServices, true, app) } }
    }
}
