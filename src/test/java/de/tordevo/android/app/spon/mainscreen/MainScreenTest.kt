package de.tordevo.android.app.spon.mainscreen

import android.view.View
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import app.util.UrlUtils
import app.webview.MainContentWebViewClient
import app.webview.WebPageViewModel
import app.webview.WebViewInstance
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.fragments.BottomNavigationBarFragment
import de.tordevo.android.app.spon.fragments.TopToolBarFragment
import de.tordevo.android.app.spon.webview.MainContentWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Firebase Sessions binds its SessionLifecycleService (no manifest entry here) on activity
     * lifecycle events and sends to a null messenger on its own thread; that uncaught
     * NullPointerException would end the test JVM. It is logged; anything else still fails.
     */
    @org.junit.Before
    fun keepFirebaseSessionsFromEndingTheJvm() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (thread.name.startsWith("Firebase Background Thread") && e is NullPointerException) {
                System.err.println("ignored in Firebase Sessions: $e")
            } else {
                previous?.uncaughtException(thread, e)
            }
        }
    }

    private fun start(): MainScreenTestHost {
        val host = Robolectric.buildActivity(MainScreenTestHost::class.java).setup().get()
        pageStarted(host, host.controller.getCurrentWebView(host))
        return host
    }

    private fun client(webView: WebView) = shadowOf(webView).webViewClient as MainContentWebViewClient

    /** What a real WebView reports when a page starts; Robolectric's WebView loads nothing. */
    private fun pageStarted(host: MainScreenTestHost, webView: WebView) {
        client(webView).onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        ShadowLooper.idleMainLooper()
    }

    private fun loaded(webView: WebView): String = shadowOf(webView).lastLoadedUrl

    @Test
    fun mainScreenOpensOnTheHomeTabWithItsBars() {
        val host = start()
        assertEquals(WebViewInstance.TOP_LEVEL_WEB_VIEW_01, host.controller.getCurrentInstance(host))
        assertEquals(UrlUtils.getHomeUrl(), loaded(host.controller.getCurrentWebView(host)))
        assertTrue(host.supportFragmentManager.findFragmentById(R.id.topNavBar) is TopToolBarFragment)
        assertTrue(host.supportFragmentManager.findFragmentById(R.id.bottomNavBar) is BottomNavigationBarFragment)
    }

    @Test
    fun tabTapSwitchesToItsWebViewAndLoadsItOnce() {
        val host = start()
        val home = host.controller.getCurrentWebView(host)
        host.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.spon_navigation_audio
        ShadowLooper.idleMainLooper()
        assertEquals(WebViewInstance.TOP_LEVEL_WEB_VIEW_04, host.controller.getCurrentInstance(host))
        assertEquals(View.GONE, host.findViewById<View>(R.id.webViewContainer01).visibility)
        assertTrue(loaded(host.controller.getCurrentWebView(host)).endsWith("audio/"))
        // Back on the home tab the home web view keeps its page.
        host.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.spon_navigation_home
        ShadowLooper.idleMainLooper()
        assertEquals(home, host.controller.getCurrentWebView(host))
    }

    @Test
    fun pageMessagesReachTheHostAndThePage() {
        val host = start()
        val webView = host.controller.getCurrentWebView(host) as MainContentWebView
        val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as app.webview.AndroidBridge
        val app = MainApplication.instance
        bridge.sendPageContext("""{"url":"${UrlUtils.getHomeUrl()}","subdomain":"","isSharingEnabled":true}""")
        bridge.sendMessage("""{"id":"ShareLink","title":"A story","link":"https://news.example/a-story"}""")
        bridge.sendMessage("""{"id":"AppNavigation","target":"fontsize"}""")
        ShadowLooper.idleMainLooper()
        val viewModel = ViewModelProvider(host)[WebPageViewModel::class.java]
        assertTrue((viewModel.pageContext.value as app.webview.PageContext).sharingEnabled)
        assertEquals(listOf(Pair("A story", "https://news.example/a-story")), host.shared)
        assertTrue(app.navigateToFontSizeSettingsExtraKey in host.actions)
        bridge.sendMessage("""{"id":"WebViewReady"}""")
        ShadowLooper.idleMainLooper()
        assertEquals(
            """javascript:window.navigator.webBridge.sendMessage('{"id":"PageStatus","url":"https:\/\/news.example\/","isLoggedIn":false}')""",
            loaded(webView)
        )
    }

    @Test
    fun accessTokenLogsInAndCloseAccountLogsOut() {
        val host = start()
        val webView = host.controller.getCurrentWebView(host)
        val viewModel = ViewModelProvider(host)[WebPageViewModel::class.java]
        client(webView).shouldOverrideUrlLoading(webView, UrlUtils.INSTANCE.accountUrl + "?accessToken=abc123")
        assertEquals("abc123", viewModel.accountId.value)
        assertTrue(viewModel.isLoggedIn().value!!)
        client(webView).shouldOverrideUrlLoading(webView, "nativeapp://closeaccount")
        assertFalse(viewModel.isLoggedIn().value!!)
        assertEquals("about:blank", loaded(webView))
    }

    @Test
    fun networkErrorShowsTheNoConnectionLayoutAndRetryReloads() {
        val host = start()
        val webView = host.controller.getCurrentWebView(host)
        client(webView).onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", UrlUtils.getHomeUrl())
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.no_connection_layout).visibility)
        assertEquals(1, host.noConnectionShown)
        host.findViewById<View>(R.id.noConnectionRetryButton).performClick()
        assertEquals(View.GONE, host.findViewById<View>(R.id.no_connection_layout).visibility)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun lowerWebViewGoesBackToTheTabItCameFrom() {
        val host = start()
        host.controller.switchTo(host, WebViewInstance.LOWER_LEVEL_WEB_VIEW, "https://news.example/politik/a-story-a-1.html")
        assertEquals(WebViewInstance.LOWER_LEVEL_WEB_VIEW, host.controller.getCurrentInstance(host))
        assertTrue(host.controller.goBack(host))
        assertEquals(WebViewInstance.TOP_LEVEL_WEB_VIEW_01, host.controller.getCurrentInstance(host))
        assertFalse(host.controller.goBack(host))
    }
}
