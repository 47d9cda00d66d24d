/*
 * Drives the settings screen and the developer screen through Robolectric and checks what their
 * rows do: which rows show, which intent a tap starts, what a dialog answer writes to the
 * DataStore and which toast follows. Each screen is built by start, which keeps running the main
 * looper through awaitMain until that screen's own readiness check holds. Rows are found by their
 * visible text, and dialogs through ShadowDialog's latest one, so each lookup depends on which
 * dialog opened last. Preferences a test writes are read back until they hold before the screen
 * that shows them is built.
 */
package de.tordevo.android.app.spon.activities

import de.tordevo.android.app.spon.awaitMain
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.PreferenceKeys
import app.billing.PurchaseInfo
import app.billing.PurchaseRegistry
import app.session.PushPreferences
import app.util.UrlUtils
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The settings screen and the developer screen, started as the manifest registers them. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app get() = MainApplication.instance
    private val store get() = app.dataStoreManager

    /**
     * PurchaseRegistry is held in a static INSTANCE, so a purchase added by one test would
     * otherwise still be there for the next test in the same process.
     */
    @After
    fun forgetPurchases() = PurchaseRegistry.INSTANCE.setPurchases(emptyList<PurchaseInfo>())

    /**
     * The flag is written under developerSettingsKey, but the wait reads developerModeKey(), so it
     * holds only once the store reports developer mode for the written flag.
     */
    private fun storeDeveloperFlag() {
        store.putBoolean(PreferenceKeys.developerSettingsKey, true, app)
        awaitMain { runBlocking { store.getBoolean(PreferenceKeys.developerModeKey(), false, app) } }
    }

    /**
     * setup() brings the screen to resumed with one looper pass; ready is then polled because rows
     * are filled in after background reads finish.
     */
    private fun <T : Activity> start(screen: Class<T>, ready: (T) -> Boolean): T {
        val activity = Robolectric.buildActivity(screen).setup().get()
        awaitMain { ready(activity) }
        return activity
    }

    /**
     * Only direct TextView children of the container count; checkBox uses rowsDeep for rows nested
     * further down. On the settings screen, index 0 is the version row.
     */
    private fun rows(activity: Activity, container: Int): List<TextView> {
        val group = activity.findViewById<ViewGroup>(container)
        return (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<TextView>()
    }

    /**
     * single fails the test when no row, or more than one row, carries exactly this text.
     */
    private fun row(activity: Activity, container: Int, text: String): View =
        rows(activity, container).single { it.text.toString() == text }

    private fun settings(): NativeSettingsActivity =
        start(NativeSettingsActivity::class.java) { it.findViewById<View>(R.id.fill_separator) != null }

    private fun developer(): DeveloperSettingsActivity =
        start(DeveloperSettingsActivity::class.java) { rows(it, R.id.developer_settings_container).isNotEmpty() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [text] into the open dialog's field and presses its positive button. */
    private fun answer(text: String) {
        val dialog = latestDialog()
        findEditText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the button's handler and anything it posts to the main looper run before the caller
        // checks the result.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first in child order: the first EditText found wins.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The default "-" tells an absent key apart from a stored empty string, which the customer-URL
     * case relies on.
     */
    private fun storedHomeUrl() = runBlocking { store.getString(PreferenceKeys.homeUrlKey(), "-", app) }

    @Test
    fun settingsRowsFollowPurchasesAndTheDeveloperFlag() {
        // With no purchase and no developer flag, only the version row and "Restart onboarding"
        // are shown.
        val plain = rows(settings(), R.id.settings_layout_container).map { it.text.toString() }
        assertTrue(plain[0].startsWith("Version "))
        assertEquals(listOf("Restart onboarding"), plain.drop(1))

        // An empty PurchaseInfo is enough for the subscription row to appear; a new screen is
        // built after the purchase and the flag are in place.
        PurchaseRegistry.INSTANCE.addPurchase(PurchaseInfo())
        storeDeveloperFlag()
        val screen = settings()
        assertEquals(listOf("Manage subscription", "Restart onboarding", "Developer settings"),
            rows(screen, R.id.settings_layout_container).drop(1).map { it.text.toString() })

        row(screen, R.id.settings_layout_container, "Manage subscription").performClick()
        // Taking the intent off the queue leaves the later peek to see only the developer screen's
        // start.
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/account/subscriptions", store.dataString)

        row(screen, R.id.settings_layout_container, "Developer settings").performClick()
        // Awaited rather than read at once, so a start posted after the click is still seen.
        awaitMain { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(DeveloperSettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun restartOnboardingOpensTheWebOnboardingInAFreshMainScreen() {
        val screen = settings()
        row(screen, R.id.settings_layout_container, "Restart onboarding").performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals("de.tordevo.android.app.spon.activities.MainContentActivity", next.component!!.className)
        assertEquals("https://news.example/onboarding", next.getStringExtra(app.contentUrlExtraKey))
        // Masking with the flag checks that one bit alone, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun twelveQuickTapsOpenTheUnlockDialogWhoseHiddenCodesAcceptNoPassword() {
        val screen = settings()
        val version = rows(screen, R.id.settings_layout_container)[0]
        // Taps before the click listener is attached would not be counted, so the test waits for
        // it.
        awaitMain { version.hasOnClickListeners() }
        // The threshold is checked from both sides: eleven taps leave no dialog, and the twelfth
        // opens it.
        repeat(11) { version.performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        version.performClick()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        // StringTable's code arrays are emptied in the source: the comparison cannot run.
        findEditText(dialog.window!!.decorView)!!.setText("any password")
        assertThrows(ArrayIndexOutOfBoundsException::class.java) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        assertFalse(runBlocking { store.getAnyBoolean(listOf(PreferenceKeys.devKey1, PreferenceKeys.devKey2), false, app) })
        assertFalse(rows(screen, R.id.settings_layout_container).any { it.text.toString() == "Developer settings" })
    }

    @Test
    fun frameButtonsGoHomeOrLeaveAndTheStatusBarFollowsTheTheme() {
        val screen = settings()
        // Back does not just close the screen: it starts the main screen on the home URL with
        // CLEAR_TOP.
        screen.findViewById<View>(R.id.xml_back_button).performClick()
        val home = shadowOf(screen).nextStartedActivity
        assertEquals("https://news.example/", home.getStringExtra(app.contentUrlExtraKey))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val other = settings()
        // The freemium button only finishes the screen and starts nothing.
        other.findViewById<View>(R.id.xml_freemium_button).performClick()
        assertTrue(other.isFinishing)
        assertNull(shadowOf(other).nextStartedActivity)
        // The theme's status-bar colour is dark: the status bar gets light icons.
        val appearance = other.window.insetsController!!.systemBarsAppearance
        // A zero result means the light-status-bar bit is clear.
        assertEquals(0, appearance and android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }

    @Test
    fun developerHomeUrlIsStoredUnderTheStartUpKeyAndBackRestartsTheApp() {
        storeDeveloperFlag()
        val screen = developer()
        row(screen, R.id.developer_settings_container, "Home URL").performClick()
        // The first dialog chooses how the home URL is given; the positive button picks typing a
        // URL.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // "URL"
        // The field is filled with the current home URL in the background; waiting keeps that fill
        // from landing after the typed answer.
        awaitMain { findEditText(latestDialog().window!!.decorView)?.text.toString() == "https://news.example/" }
        answer("http://127.0.0.1:8080/dev")

        awaitMain { storedHomeUrl() == "http://127.0.0.1:8080/dev/" }
        assertEquals("http://127.0.0.1:8080/dev/", app.getDevHomeUrl())
        assertEquals("http://127.0.0.1:8080/dev/", UrlUtils.getHomeUrl())
        // Advances the looper clock by 300 ms so the toast that follows the save has been shown.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals("Home URL: http://127.0.0.1:8080/dev/", ShadowToast.getTextOfLatestToast().toString())

        // Back starts the splash screen in a cleared task instead of returning to the settings
        // screen.
        screen.onBackPressedDispatcher.onBackPressed()
        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun aPinFillsTheUrlTemplateAndAnEmptyUrlMeansTheConfiguredDefault() {
        storeDeveloperFlag()
        val screen = developer()
        row(screen, R.id.developer_settings_container, "Home URL").performClick()
        // The negative button picks the PIN path, which opens a second dialog for the PIN.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // "PIN"
        ShadowLooper.idleMainLooper()
        answer("4711")
        awaitMain { storedHomeUrl() == "https://preview-4711.news.example/" }

        row(screen, R.id.developer_settings_container, "Customer-management base URL").performClick()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true && findEditText(latestDialog().window!!.decorView) != null }
        answer("")
        // An empty answer is stored as an empty string, not removed, and the toast then names the
        // configured default customer URL.
        awaitMain { runBlocking { store.getString(PreferenceKeys.customerUrlKey(), "-", app) } == "" }
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals("Customer-management URL: https://account.news.example/", ShadowToast.getTextOfLatestToast().toString())
    }

    @Test
    fun versionOverrideFlagsAndCopyRows() {
        storeDeveloperFlag()
        store.putString(PreferenceKeys.installationIdKey(), "fiam-42", app)
        // Writing the installation id is awaited through fiamIdKey, which then reads the same
        // "fiam-42" that the developer screen shows as a row.
        awaitMain { runBlocking { store.getString(PreferenceKeys.fiamIdKey(), "", app) } == "fiam-42" }
        val screen = developer()
        val container = R.id.developer_settings_container

        row(screen, container, "Version code").performClick()
        answer("4200")
        assertEquals(4200, PushPreferences.getDevVersionCode())
        row(screen, container, "Version code").performClick()
        // 99999999999 is beyond Int's largest value, 2147483647, and the dev version code then
        // reads 0.
        answer("99999999999")
        assertEquals(0, PushPreferences.getDevVersionCode())

        // The FCM token is empty: its row copies nothing; the FIAM id is copied.
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "<leer>" is the row text shown for the empty FCM token.
        row(screen, container, "<leer>").performClick()
        assertFalse(clipboard.hasPrimaryClip())
        row(screen, container, "fiam-42").performClick()
        assertEquals("fiam-42", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("FIAM ID copied", ShadowToast.getTextOfLatestToast().toString())

        checkBox(screen, "WebView debugging").performClick()
        checkBox(screen, "Cache buster").performClick()
        // Both check boxes are tapped first; each write lands asynchronously and is awaited on its
        // own.
        awaitMain { runBlocking { store.getBoolean(PreferenceKeys.webViewDebuggingKey(), false, app) } }
        awaitMain { runBlocking { store.getBoolean(PreferenceKeys.cacheBusterKey(), false, app) } }
        assertTrue(app.isCacheBusterEnabled())
        checkBox(screen, "Developer mode").performClick()
        // Asserted without waiting: the developer-mode box sets the PushPreferences flag by the
        // time the click returns.
        assertTrue(PushPreferences.isPrefFlagEnabled())
    }

    private fun checkBox(activity: Activity, title: String): CheckBox {
        val titleView = rowsDeep(activity.findViewById(R.id.developer_settings_container))
            .filterIsInstance<TextView>().single { it.text.toString() == title && it !is Button }
        var parent = titleView.parent as View
        // Walks up from the title until an ancestor holds the row's check box.
        while (parent.findViewById<CheckBox>(R.id.layout_titledcheckboxview_checkbox) == null) parent = parent.parent as View
        return parent.findViewById(R.id.layout_titledcheckboxview_checkbox)
    }

    /**
     * Pre-order: the view itself comes first, then each child's subtree in order.
     */
    private fun rowsDeep(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { rowsDeep(view.getChildAt(it)) } else emptyList()
}
