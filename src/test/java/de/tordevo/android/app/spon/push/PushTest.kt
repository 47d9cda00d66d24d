/*
 * Exercises the app's push path under Robolectric: FCM messages turned into notifications, token
 * registration and topic take-over against a local PushApiServer, the push settings screen, the
 * push bar a page asks for, and the developers' test topic. setUp gives WorkManager a synchronous
 * executor and points the app's dev home URL at a fresh stub server before each test, and tearDown
 * closes that server. Work done on worker, Volley or DataStore threads is waited for with
 * awaitMain, which polls a condition while running the main looper, instead of being asserted at
 * once. PlayServicesDeviceShadow is applied only to the settings tests that need a device with
 * Play services.
 */
package de.tordevo.android.app.spon.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.util.UrlUtils
import de.tordevo.android.app.spon.mainscreen.bridge
import de.tordevo.android.app.spon.mainscreen.current
import de.tordevo.android.app.spon.mainscreen.navigate
import de.tordevo.android.app.spon.mainscreen.start
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import app.ui.widgets.PushGroupView
import app.ui.widgets.PushSwitchView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import de.tordevo.android.app.spon.activities.MainContentActivity
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.analytics.PreferenceKeys
import app.push2.PushTagManager
import app.session.PushPreferences
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.push.fcm.PushNotificationService
import de.tordevo.android.app.spon.push.settings.PushSettingsActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.push.PushApiServer

/** The device's part: a phone with Google Play services answers their check with SUCCESS. */
@Implements(GoogleApiAvailability::class)
class PlayServicesDeviceShadow {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter rather than a stored value, so each access reads MainApplication.instance as it is
     * for the running test.
     */
    private val app get() = MainApplication.instance
    /**
     * Three main topics, of which news and sport carry fallbackToAutoSubscribe, plus one group
     * with the politics topic. The first-token test traces it: the flagged defaults news and
     * sport, less the opt-out sport, plus the onboarding topic politics, give news and politics;
     * culture is left out because it lacks the flag.
     */
    private val config = """{"main":[
        {"subscription":"news","name":"News","description":"All news","fallbackToAutoSubscribe":true},
        {"subscription":"sport","name":"Sport","description":"Results","fallbackToAutoSubscribe":true},
        {"subscription":"culture","name":"Culture","description":"Arts"}],
      "groups":[{"name":"Politics","categories":[{"subscription":"politics","name":"Politics"}]}]}"""
    /**
     * Assigned in setUp before each test, so every test talks to its own server.
     */
    private lateinit var server: PushApiServer

    @Before
    fun setUp() {
        // The executor must be installed before anything enqueues work; with SynchronousExecutor
        // enqueued work runs on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = PushApiServer(config)
        // The app's push API calls and relative push URLs resolve against the stub:
        // "/issue/a.html" becomes server.baseUrl + "issue/a.html".
        app.setDevHomeUrl(server.baseUrl)
    }

    @After
    fun tearDown() = server.close()

    /** Runs the main looper until [done] holds: workers, Volley and DataStore answer from their own threads. */
    private fun awaitMain(done: () -> Boolean) = de.tordevo.android.app.spon.awaitMain(timeoutMillis = 15000, done = done)

    /**
     * Each call builds and creates a new service instance, so a duplicate push is caught even when
     * it arrives at a second instance.
     */
    private fun service() = Robolectric.buildService(PushNotificationService::class.java).create().get()

    /**
     * Packs the pairs into the Bundle a RemoteMessage reads its data map from; a key given twice
     * keeps its last value, because putString overwrites.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    /**
     * The shadow's list holds what the app has posted so far, so counts grow over a test.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The token FCM has handed the device, stored where FirebaseMessaging keeps it. */
    private fun fcmIssuesToken(token: String) {
        // FirebaseMessaging keeps its store in a static field and its app's context: its test hook lets it open it afresh
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        val context = FirebaseApp.getInstance().applicationContext
        File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // commit writes synchronously, so FirebaseMessaging finds the JSON with the token, an app
        // version and the current time before the service asks it for the token.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|100000000000|*", JSONObject().put("token", token).put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString())
            .commit()
    }

    @Test
    fun aPushShowsANotificationThatOpensItsPageAndBadgesItsTab() {
        // Push must be on first; the next test shows a message arriving while it is off is
        // dropped.
        PushPreferences.setC2dmEnabled(true)
        service().onMessageReceived(message("isFCM" to "true", "title" to "New issue", "body" to "Read it now", "url" to "/issue/a.html", "subscription" to "mmo_mm_issue"))

        // single() also fails the test if the message posted no notification or more than one.
        val notification = notifications().single()
        assertEquals("021_CHANNEL_ID_ISSUES", notification.channelId)
        // The channel the notification names must also have been created in the
        // NotificationManager, or the notification would not show on Android 8 and later.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        assertEquals("New issue", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Read it now", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The relative URL is resolved against the dev home URL and gets the in-app push referrer
        // parameter appended.
        assertEquals(server.baseUrl + "issue/a.html?sara_ref=re-in-app-pu-standard", tap.getStringExtra(app.contentUrlExtraKey))
        assertEquals("bottom_print", tap.getStringExtra(app.resetBottomNavigationBadgeExtraKey))
        // the issue push offers the bookmark and the website, and the print tab gets its badge
        assertEquals(2, notification.actions.size)
        // The badge keys are written to DataStore on another thread, so the read is polled until
        // it returns exactly the print tab.
        awaitMain { runBlocking { app.dataStoreManager.observePreferences(app).first()[PreferenceKeys.BADGE_KEYS] } == setOf("bottom_print") }
    }

    @Test
    fun aRepeatedPushAndAPushWhilePushIsOffAreNotShown() {
        PushPreferences.setC2dmEnabled(true)
        // The same message object is delivered twice through two service instances; only one
        // breaking-news notification may result.
        val push = message("isFCM" to "true", "title" to "Breaking", "url" to "https://news.example/b.html", "subscription" to "mmo_eilmeldung")
        service().onMessageReceived(push)
        service().onMessageReceived(push)
        assertEquals(listOf("011_CHANNEL_ID_BREAKING_NEWS"), notifications().map { it.channelId })
        PushPreferences.setC2dmEnabled(false)
        // With push switched off, even a different URL posts nothing, so the count stays at one.
        service().onMessageReceived(message("isFCM" to "true", "title" to "Other", "url" to "https://news.example/c.html"))
        assertEquals(1, notifications().size)
    }

    @Test
    fun theFirstTokenRegistersTheDefaultTopicsLessTheOptOutsAndTheOnboardingTopics() {
        // Both pending lists must be in place before the first token arrives, because that
        // registration reads them.
        PushPreferences.setPendingNotToBeSubscribedTags(listOf("sport"))
        PushPreferences.setPendingOnboardingTags(listOf("politics"))
        service().onNewToken("token-1")
        awaitMain { server.tagsOf("token-1") == setOf("news", "politics") }
        // The stored list keeps the order news, politics, and registering also turns push on.
        awaitMain { PushPreferences.getSubscribedTags() == listOf("news", "politics") }
        assertTrue(PushPreferences.isC2dmEnabled())
    }

    @Test
    fun aNewTokenTakesOverTheOldTokensTopics() {
        // With a token already seen, onNewToken treats the new token as a replacement of the old
        // one instead of a first registration.
        PushPreferences.markFcmTokenSeen()
        PushPreferences.setC2dmToken("old-token")
        // No stored topics are set here, so the topics the new token gets come from the server's
        // list for old-token.
        server.subscriptions["old-token"] = mutableSetOf("news", "politics")
        // Runs before onNewToken so FirebaseMessaging reports new-token when the service asks for
        // it.
        fcmIssuesToken("new-token")
        service().onNewToken("new-token")
        // The take-over is done only when the new token holds the old topics and the old token
        // holds none.
        awaitMain { server.tagsOf("new-token") == setOf("news", "politics") && server.tagsOf("old-token").isEmpty() }
        assertEquals("new-token", PushPreferences.getC2dmToken())
    }

    @Test
    fun aNewTokenWhileThePushServerIsDownKeepsTheStoredTopicsForTheRetry() {
        PushPreferences.markFcmTokenSeen()
        PushPreferences.setC2dmToken("old-token")
        // The stored form is "#"-separated with a trailing separator; the read at the end returns
        // just ["news", "politics"].
        PushPreferences.setSubscribedTags("news#politics#")
        // Closed before the token arrives, so the take-over request fails.
        server.close()
        fcmIssuesToken("new-token")
        service().onNewToken("new-token")
        // the failed take-over is tried again in 30 minutes, with the topics it could not list
        awaitMain { PushPreferences.getFcmTokenRefreshTimestamp() != 0L }
        // The bound allows one minute of slack over the 30-minute retry delay.
        assertTrue(PushPreferences.getFcmTokenRefreshTimestamp() < System.currentTimeMillis() + 31 * 60 * 1000L)
        assertEquals(listOf("news", "politics"), PushPreferences.getSubscribedTags())
    }

    @Test
    fun withoutPlayServicesTheSettingsScreenSaysSoAndCloses() {
        // this device has no Google Play services (their check needs Google's signed package)
        val activity = Robolectric.buildActivity(PushSettingsActivity::class.java).setup().get()
        // No shadow is applied, so the real availability check fails and the screen shows its
        // dialog as soon as it is set up.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The finish is posted, so the looper must run before isFinishing turns true.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    /** The settings screen as the page's AppNavigation "push" opens it from the main screen. */
    private fun openPushSettings(): ActivityController<PushSettingsActivity> {
        // navigate(start(), "push") yields the intent the main screen sends for that navigation,
        // so the screen starts as it would from there.
        return Robolectric.buildActivity(PushSettingsActivity::class.java, navigate(start(), "push")).setup()
    }

    /** The texts the screen shows, row by row. */
    private fun rows(activity: PushSettingsActivity): List<String> {
        // Depth-first, so texts come out top to bottom; an invisible view hides its whole subtree,
        // and empty texts are dropped.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotEmpty() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(activity.findViewById(R.id.settings_layout))
    }

    /**
     * Unlike rows, this looks only at the direct children of settings_layout.
     */
    private inline fun <reified T : View> rowsOf(activity: PushSettingsActivity): List<T> =
        activity.findViewById<ViewGroup>(R.id.settings_layout).let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }.filterIsInstance<T>()

    @Test
    @Config(shadows = [PlayServicesDeviceShadow::class])
    fun theSettingsScreenListsTheTopicsSendsTheSwitchedOnesAndOpensAGroup() {
        PushPreferences.setC2dmToken("token-1")
        // Replaced before the screen opens, so the screen loads this configuration instead of the
        // one from setUp.
        server.config = """{"main":[
            {"subscription":"news","name":"News","description":"All news"},
            {"subscription":"sport","name":"Sport","description":"Results"}],
          "groups":[{"name":"Politics","categories":[{"subscription":"politics","name":"Parliament"}]}]}"""
        val controller = openPushSettings()
        val activity = controller.get()
        awaitMain { rows(activity).isNotEmpty() }
        val root = listOf("PUSH NOTIFICATIONS", "News", "All news", "Sport", "Results", "MORE TOPICS", "Politics", "Teams", "Matches")
        assertEquals(root, rows(activity))
        // a group row opens its topics, and back returns to the root
        rowsOf<PushGroupView>(activity).first().findViewById<View>(R.id.link_view).performClick()
        assertEquals(listOf("POLITICS", "Parliament"), rows(activity))
        // Back inside a group returns to the root list instead of closing the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(root, rows(activity))
        // both topics switched on, then the screen left: the server holds them for the device
        rowsOf<PushSwitchView>(activity).forEach { it.findViewById<CompoundButton>(R.id.switch_compat).performClick() }
        // Leaving the screen sends the switched-on topics, which the server then holds for
        // token-1.
        controller.pause()
        awaitMain { server.tagsOf("token-1") == setOf("news", "sport") }
    }

    @Test
    @Config(shadows = [PlayServicesDeviceShadow::class])
    fun aFailedTopicLoadSaysSoAndClosesTheSettingsScreen() {
        // An empty configuration makes the topic load fail, so the screen shows the general error
        // toast and finishes.
        server.config = ""
        val activity = openPushSettings().get()
        awaitMain { activity.isFinishing }
        assertEquals(app.getString(R.string.settings_push_general_error_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePushBarSubscribesItsTopicAndOffersTheNotificationSettingsWhenTheyAreOff() {
        PushPreferences.setC2dmToken("token-1")
        PushPreferences.setC2dmEnabled(true)
        // Notifications are off at the system level, so subscribing from the bar also brings up
        // the dialog that offers the notification settings.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The main screen shows the bar that the page's context asks for.
        val activity = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        val webView = current(activity)
        bridge(webView)
            .sendPageContext("""{"url":"${UrlUtils.getHomeUrl()}","push":{"isPushBarEnabled":true,"name":"Politics","subscription":"politics"}}""")
        // The page context is handled through posted work, so the looper runs before the bar is
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pushBarLayout).visibility)
        // Checking the switch subscribes politics and, with notifications off, shows the dialog
        // whose positive button opens the app's notification settings.
        activity.findViewById<SwitchMaterial>(R.id.pushBarSwitch).isChecked = true
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        awaitMain { server.tagsOf("token-1") == setOf("politics") }
        // subscribed now: the bar is not offered again
        awaitMain { PushPreferences.getSubscribedTags().contains("politics") }
        // The same page context is sent again once politics is among the stored topics, and this
        // time the bar stays gone.
        bridge(webView)
            .sendPageContext("""{"url":"${UrlUtils.getHomeUrl()}","push":{"isPushBarEnabled":true,"name":"Politics","subscription":"politics"}}""")
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pushBarLayout).visibility)
    }

    @Test
    fun theDevelopersTestTopicIsSubscribedAndUnsubscribed() {
        PushPreferences.setC2dmToken("token-1")
        // Both the server's topics for token-1 and the stored flag must change, so the wait covers
        // both in each direction.
        PushTagManager.toggleTestTagSubscription(true)
        awaitMain { server.tagsOf("token-1") == setOf("test_tag") && PushPreferences.isTestTopicSubscribed() }
        PushTagManager.toggleTestTagSubscription(false)
        awaitMain { server.tagsOf("token-1").isEmpty() && !PushPreferences.isTestTopicSubscribed() }
    }
}
