package de.tordevo.android.app.spon.mainscreen

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import app.util.CooldownTracker
import app.webview.AndroidBridge
import app.webview.MainContentWebViewClient
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/*
 * Driving MainContentActivity as the app starts it, for the tests that start from the main screen.
 */

/**
 * Before each test: no cooldown left from the test before, WorkManager for the start, and Firebase
 * Sessions, which binds its SessionLifecycleService (no manifest entry here) and sends to a null
 * messenger on its own thread, may not end the JVM with that NullPointerException (it is logged;
 * anything else still fails).
 */
fun prepareMainScreen() {
    later()
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
        if (thread.name.startsWith("Firebase Background Thread") && e is NullPointerException) {
            System.err.println("ignored in Firebase Sessions: $e")
        } else {
            previous?.uncaughtException(thread, e)
        }
    }
}

/** The main screen started with [intent], its first page reported as started. */
fun start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainContentActivity::class.java)): MainContentActivity {
    val activity = Robolectric.buildActivity(MainContentActivity::class.java, intent).setup().get()
    pageStarted(current(activity))
    return activity
}

/** The web view of the container on show. */
fun current(activity: MainContentActivity): WebView =
    listOf(R.id.webViewContainer01, R.id.webViewContainer02, R.id.webViewContainer03, R.id.webViewContainer04,
        R.id.webViewContainer05, R.id.lowerWebViewContainer)
        .map { activity.findViewById<ViewGroup>(it) }
        .first { it.visibility == View.VISIBLE && it.childCount > 0 }.let(::webViewIn)!!

fun webViewIn(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

fun client(webView: WebView) = shadowOf(webView).webViewClient as MainContentWebViewClient

/** What a real WebView reports when a page starts; Robolectric's WebView loads nothing. */
fun pageStarted(webView: WebView) {
    client(webView).onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
    ShadowLooper.idleMainLooper()
}

fun loaded(webView: WebView): String = shadowOf(webView).lastLoadedUrl

/** Past the one-second cooldown that each opened screen and audio request starts; a test acts faster than that. */
fun later() = (CooldownTracker::class.java.getDeclaredField("lastTriggerTimes")
    .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface("androidBridge") as AndroidBridge

/** What the screen starts when its page asks for the app's [target] screen (AppNavigation). */
fun navigate(activity: MainContentActivity, target: String): Intent? {
    later()
    bridge(current(activity)).sendMessage("""{"id":"AppNavigation","target":"$target"}""")
    ShadowLooper.idleMainLooper()
    return shadowOf(activity).nextStartedActivity
}
