/*
 * Checks where the splash screen sends each kind of start: a deep link, a shortcut extra, an
 * unrelated link on first start, and a launcher start after onboarding. Each case drives the
 * splash to resumed, waits until it finishes and takes the intent it started, which must target
 * MainContentActivity; the extras and flags on that intent carry the route.
 */
package de.tordevo.android.app.spon.activities

import de.tordevo.android.app.spon.awaitMain
import android.content.Intent
import android.net.Uri
import app.analytics.PreferenceKeys
import app.webview.WebViewInstance
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {
    private val app get() = MainApplication.instance

    /** Starts the splash as the launcher does and returns the intent it started; the splash is done. */
    private fun route(intent: Intent): Intent {
        // Brought to resumed without being made visible, as the launcher start needs no drawn
        // screen here.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).create().start().postCreate(null).resume().get()
        // Routing happens off the main thread; the splash finishing marks that it has started its
        // next screen.
        awaitMain { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals("de.tordevo.android.app.spon.activities.MainContentActivity", next.component!!.className)
        return next
    }

    @Test
    fun deepLinkOpensTheMainScreenWithoutTheAmpSuffix() {
        // The "-amp" before ".html" is dropped from the link handed to the main screen.
        val next = route(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/politik/a-story-a-123-amp.html")))
        assertEquals("https://news.example/politik/a-story-a-123.html", next.getStringExtra(app.contentUrlExtraKey))
    }

    @Test
    fun shortcutOpensItsTopLevelWebView() {
        // Instance number 3 maps to TOP_LEVEL_WEB_VIEW_03, and no content URL is passed.
        val next = route(Intent(Intent.ACTION_VIEW).putExtra("target_webview_instance_number", 3))
        assertEquals(WebViewInstance.TOP_LEVEL_WEB_VIEW_03, next.getSerializableExtra(app.webViewInstanceExtraKey))
        assertNull(next.getStringExtra(app.contentUrlExtraKey))
    }

    @Test
    fun firstStartOpensTheWebOnboardingAndAMiscellaneousLinkIsNoDeepLink() {
        // A link on another host is not taken as a deep link; with onboarding not completed, the
        // main screen opens on the onboarding URL.
        val next = route(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/shop")))
        assertEquals("https://news.example/onboarding", next.getStringExtra(app.contentUrlExtraKey))
    }

    @Test
    fun afterOnboardingTheLauncherOpensTheMainScreenWithAFreshHistory() {
        app.dataStoreManager.putBoolean(PreferenceKeys.onboardingCompletedKey, true, app)
        // The write is asynchronous, so it is read back until it holds before the splash checks
        // it.
        awaitMain { runBlocking { app.dataStoreManager.getBoolean(PreferenceKeys.onboardingCompletedKey, false, app) } }
        val next = route(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertNull(next.getStringExtra(app.contentUrlExtraKey))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
