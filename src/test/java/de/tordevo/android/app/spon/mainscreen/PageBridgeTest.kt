/*
 * Calls the JavaScript bridge that the screen registers as androidBridge, and the clients of its
 * web views, as a page would. It then reads what the app changed: bars, menu items, dialogs,
 * stored preferences, cache mode, system bars or the last URL loaded into a web view. Every bridge
 * call goes through page(), which clears cooldowns before the call and drains the main looper
 * after it. openArticle() hands article tests the web view on show once the link has been
 * followed. AppCompatDelegate keeps night mode for the whole process, so it is reset after each
 * test.
 */
package de.tordevo.android.app.spon.mainscreen

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.work.testing.WorkManagerTestInitHelper
import app.session.PushPreferences
import app.util.UrlUtils
import app.webview.AndroidBridge
import app.webview.FullscreenChromeClient
import app.webview.MainContentWebViewClient
import com.google.android.material.appbar.MaterialToolbar
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The page's calls through window.androidBridge, from MainContentActivity's start, and what the app does with them. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    /**
     * Serves both as the link followed from the home page and as the url in the page contexts sent
     * for it.
     */
    private val article = "https://news.example/politik/a-story-a-1.html"

    @Before
    fun setUp() = prepareMainScreen()

    /**
     * setDefaultNightMode is static, so the mode set by the theme test would otherwise carry into
     * later tests.
     */
    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /** The page calls the bridge; the app handles it on the main thread. */
    private fun page(webView: WebView, call: AndroidBridge.() -> Unit) {
        // Clears cooldowns first so that a call made shortly after a previous one is not dropped.
        // Idling afterwards runs what the bridge posted to the main thread.
        later()
        bridge(webView).call()
        ShadowLooper.idleMainLooper()
    }

    /** A tap on an article of the home page: it opens in the lower web view with the back/forward toolbar. */
    private fun openArticle(activity: MainContentActivity): WebView {
        val home = current(activity)
        // Following the article link switches the shown container. After idling, current(activity)
        // is therefore a different web view, and it gets its own page-started callback.
        client(home).shouldOverrideUrlLoading(home, article)
        ShadowLooper.idleMainLooper()
        return current(activity).also(::pageStarted)
    }

    /**
     * The bottom bar's toolbar, found directly on the activity rather than through its fragment.
     */
    private fun bottomMenu(activity: MainContentActivity) = activity.findViewById<MaterialToolbar>(R.id.mainToolbar).menu

    @Test
    fun pageContextStylesTheBarsAndTheirActions() {
        val activity = start()
        val webView = openArticle(activity)
        page(webView) {
            // This context enables bookmark and sharing, disables comments, names no audio, asks
            // for the push bar and gives the same header colour for light and dark. The toolbar
            // then takes #405060 whatever the theme.
            sendPageContext("""{"url":"$article","isBookmarkEnabled":true,"isSharingEnabled":true,"isCommentsEnabled":false,
                "push":{"isPushBarEnabled":true,"name":"Politics","subscription":"politik"},
                "colors":{"statusBarLight":"#102030","statusBarDark":"#102030","headerBarLight":"#405060","headerBarDark":"#405060"}}""")
        }
        val menu = bottomMenu(activity)
        assertTrue(menu.findItem(R.id.actionBookmark).isVisible)
        assertTrue(menu.findItem(R.id.actionShare).isVisible)
        assertFalse(menu.findItem(R.id.actionComments).isVisible)
        assertFalse(menu.findItem(R.id.actionAudio).isVisible)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pushBarLayout).visibility)
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals(Color.parseColor("#405060"), (toolbar.background as ColorDrawable).color)
        // A later context replaces the earlier one. Without the flags and in fullscreen mode, the
        // bookmark action and push bar go and the top bar is hidden.
        page(webView) { sendPageContext("""{"url":"$article","displayMode":"fullscreen"}""") }
        assertFalse(menu.findItem(R.id.actionBookmark).isVisible)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pushBarLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.topNavBar).visibility)
    }

    @Test
    fun accountScreensLoadTheCustomerManagementPagesInTheLowerWebView() {
        val activity = start()
        // Runs one bridge call, checks that the lower container is the one shown, and returns the
        // URL it loaded.
        fun open(call: AndroidBridge.() -> Unit): String {
            page(current(activity), call)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lowerWebViewContainer).visibility)
            return loaded(current(activity))
        }
        // The domain field picks the path segment: "manager" gives /manager/authenticate, and the
        // register call with another domain gives /news/authenticate.
        assertEquals("https://account.news.example/manager/authenticate", open { openAccountScreenLogin("""{"targetUrl":"","domain":"manager"}""") })
        assertEquals("https://account.news.example/news/authenticate", open { openAccountScreenRegister("""{"domain":"spiegel"}""") })
        assertEquals(UrlUtils.INSTANCE.accountUrl + "/subscriptions", open { openAccountScreenAccount("""{"path":"/subscriptions"}""") })
        // A null argument still opens the logout page.
        assertEquals("https://account.news.example/logout", open { openAccountScreenLogout(null) })
    }

    @Test
    fun bookmarkStatusFillsTheIconAndTheGettersAnswerThePage() {
        val activity = start()
        val webView = openArticle(activity)
        page(webView) { sendPageContext("""{"url":"$article","isBookmarkEnabled":true}""") }
        // BookmarkStatus true swaps the bookmark icon for the filled drawable.
        page(webView) { sendMessage("""{"id":"BookmarkStatus","isBookmarked":true}""") }
        val icon = bottomMenu(activity).findItem(R.id.actionBookmark).icon!!
        assertEquals(R.drawable.ic_bookmark_filled_header, shadowOf(icon).createdFromResId)

        val app = RuntimeEnvironment.getApplication()
        val bridge = bridge(webView)
        // Without a stored choice the bridge reports typo-m.
        assertEquals("typo-m", bridge.getAppFontSize())
        // getPackageInfo(String, int) is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(info.longVersionCode, bridge.getAppVersionCode())
        // A dev version code stored in PushPreferences takes precedence over the installed one:
        // after storing 4711 the bridge reports 4711.
        PushPreferences.setDevVersionCode(4711)
        assertEquals(4711L, bridge.getAppVersionCode())
        assertEquals(info.versionName, bridge.getAppVersionName())
        assertEquals(app.packageName, bridge.getBundleId())
    }

    @Test
    fun fontDialogStepsThroughTheSizesAndTellsThePages() {
        val activity = start()
        val home = current(activity)
        // The fontsize target opens a DialogFragment tagged FontSizeDialogFragment, whose two
        // images step the size.
        page(home) { sendMessage("""{"id":"AppNavigation","target":"fontsize"}""") }
        val dialog = activity.supportFragmentManager.findFragmentByTag("FontSizeDialogFragment") as DialogFragment
        fun tap(id: Int) {
            dialog.requireView().findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
        }
        // One step up from typo-m is typo-l. It is stored in preferences, pushed to the page with
        // globalFontsize, and announced with the "bigger" toast.
        tap(R.id.increaseFontSizeImage)
        assertEquals("typo-l", PushPreferences.getFontSize())
        assertEquals("javascript:window.navigator.webBridge.globalFontsize('typo-l')", loaded(home))
        assertEquals(activity.getString(R.string.font_size_bigger), ShadowToast.getTextOfLatestToast())
        // After two more taps the size is typo-xl. One step down from there gives typo-l again
        // along with the "smaller" toast.
        tap(R.id.increaseFontSizeImage)
        tap(R.id.increaseFontSizeImage)
        assertEquals("typo-xl", bridge(home).getAppFontSize())
        tap(R.id.decreaseFontSizeImage)
        assertEquals("javascript:window.navigator.webBridge.globalFontsize('typo-l')", loaded(home))
        assertEquals(activity.getString(R.string.font_size_smaller), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun themeDialogAppliesAndStoresDarkMode() {
        val activity = start()
        // The darkmode target opens a list dialog whose first item is the dark-mode-on choice.
        page(current(activity)) { sendMessage("""{"id":"AppNavigation","target":"darkmode"}""") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.dark_mode_on), dialog.listView.adapter.getItem(0).toString())
        // Picking item 0 applies MODE_NIGHT_YES at once, stores dark_mode_on and dismisses the
        // dialog.
        dialog.listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("dark_mode_on", PushPreferences.getDarkModeSetting())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun withoutNetworkPagesLoadFromTheCacheButAccountPagesDoNot() {
        val activity = start()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the cache mode is set on each navigation from the target URL.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        val webView = openArticle(activity)
        // Articles use LOAD_CACHE_ELSE_NETWORK, while onboarding and account pages get
        // LOAD_DEFAULT. The next article switches back to the cache mode.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        client(webView).shouldOverrideUrlLoading(webView, UrlUtils.INSTANCE.onboardingUrl)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        client(webView).shouldOverrideUrlLoading(webView, "https://news.example/sport/another-story-a-2.html")
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        page(webView) { openAccountScreenLogout(null) }
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
    }

    @Test
    fun fullScreenVideoCoversTheScreenWithoutSystemBarsAndGivesItBack() {
        val activity = start()
        val chrome = shadowOf(current(activity)).webChromeClient as FullscreenChromeClient
        val video = View(activity)
        var hidden = false
        // The callback only records that the app asked the video to be hidden.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView as FrameLayout
        // The video is put straight into the decor view at full width, and the status bars are
        // hidden.
        assertEquals(decor, video.parent)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, video.layoutParams.width)
        assertFalse(decor.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        // Hiding the video removes it, calls the callback and brings the status bars back.
        chrome.onHideCustomView()
        ShadowLooper.idleMainLooper()
        assertEquals(null, video.parent)
        assertTrue(hidden)
        assertTrue(decor.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
    }
}
