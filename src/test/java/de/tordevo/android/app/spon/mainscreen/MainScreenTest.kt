/*
 * Drives MainContentActivity under Robolectric with the helpers from the main-screen driver. Each
 * test starts the screen and then feeds it what a real device or page would report: page-started
 * callbacks, bridge messages and WebViewClient callbacks. It drains the main looper and then
 * checks what the screen loaded, showed or started. Robolectric's WebView loads nothing, so checks
 * on the page side read the last URL handed to the shadow, including the javascript: URLs the app
 * answers the page with. Cooldowns are kept in one static map, so later() has to be called before
 * any tap or request that would land inside the second after the previous one.
 */
package de.tordevo.android.app.spon.mainscreen

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.analytics.SettingsKeyRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import app.audio.AudioRequest
import de.tordevo.android.app.spon.awaitMain
import app.util.ActivityButtonBinder
import app.util.UrlUtils
import app.webview.MainContentWebViewClient
import app.webview.WebPageViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import de.tordevo.android.app.spon.activities.NativeSettingsActivity
import de.tordevo.android.app.spon.audio.ui.AudioPlaylistBottomSheetDialog
import de.tordevo.android.app.spon.offline_library.ui.OfflineLibraryActivity
import de.tordevo.android.app.spon.push.settings.PushSettingsActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.AppAudioService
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The main screen as the app starts it: MainContentActivity with its web views, bars and hosts. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Runs prepareMainScreen before every test. Without it, a cooldown left by the previous test
     * could swallow the first action here, and starting the screen needs the test WorkManager.
     */
    @org.junit.Before
    fun setUp() = prepareMainScreen()

    @Test
    fun freshStartOpensTheHomeTabWithItsBarsAndADeepLinkOpensItsPage() {
        // start() also fires onPageStarted on the visible web view, so the screen is in the state
        // it reaches once its first page begins to load.
        val activity = start()
        assertEquals(UrlUtils.getHomeUrl(), loaded(current(activity)))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.topNavBar) is TopToolBarFragment)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.bottomNavBar) is BottomNavigationBarFragment)
        // A second activity is started with the content URL extra. Its visible web view must hold
        // the article rather than the home URL.
        val article = "https://news.example/politik/a-story-a-1.html"
        val deepLink = Intent(RuntimeEnvironment.getApplication(), MainContentActivity::class.java)
            .putExtra(MainApplication.instance.contentUrlExtraKey, article)
        assertEquals(article, loaded(current(start(deepLink))))
    }

    @Test
    fun bottomToolbarSharesThePageAsksForItsBookmarkAndGoesBack() {
        val article = "https://news.example/politik/a-story-a-1.html"
        val activity = start(Intent(RuntimeEnvironment.getApplication(), MainContentActivity::class.java)
            .putExtra(MainApplication.instance.contentUrlExtraKey, article))
        val webView = current(activity)
        // The page context turns on sharing and bookmarking. Idling the looper lets the screen
        // apply it before the toolbar actions are used.
        bridge(webView).sendPageContext("""{"url":"$article","subdomain":"politik","isSharingEnabled":true,"isBookmarkEnabled":true}""")
        ShadowLooper.idleMainLooper()
        val toolbar = activity.supportFragmentManager.findFragmentById(R.id.bottomNavBar)!!.requireView()
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.mainToolbar)
        // Clears the cooldown started when the screen opened; otherwise the share action would
        // fall inside it and start nothing.
        later()
        toolbar.menu.performIdentifierAction(R.id.actionShare, 0)
        // The chooser wraps the actual share intent in EXTRA_INTENT, and the article URL is in
        // that inner intent's text.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(article))
        // The page reports the bookmark state first. The bookmark action then answers the same web
        // view with an AddBookmark message, which shows up in its last loaded URL.
        bridge(webView).sendMessage("""{"id":"BookmarkStatus","isBookmarked":false}""")
        ShadowLooper.idleMainLooper()
        toolbar.menu.performIdentifierAction(R.id.actionBookmark, 0)
        assertTrue(loaded(webView).contains(""""id":"AddBookmark""""))
        // The back button in the toolbar leaves the article, and the shown web view is back on the
        // home URL.
        activity.findViewById<View>(R.id.backButtonLayout).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(UrlUtils.getHomeUrl(), loaded(current(activity)))
    }

    @Test
    fun typingInTheSearchBarFindsInThePageAndTheCountComesBack() {
        val activity = start()
        // The search item is expanded first so that its action view is on screen and takes a
        // query.
        val item = (activity.supportFragmentManager.findFragmentById(R.id.topNavBar) as TopToolBarFragment).getToolbar()!!
            .menu.findItem(R.id.action_search_bar).also { it.expandActionView() }
        val search = item.actionView as androidx.appcompat.widget.SearchView
        // submit is false, so this acts like typing rather than pressing search. Idling runs
        // whatever the query listener posted to the main looper.
        search.setQuery("Europa", false)
        ShadowLooper.idleMainLooper()
        // What a device's WebView reports to its find listener after findAllAsync("Europa").
        val finder = WebView::class.java.getDeclaredField("mFindListener").apply { isAccessible = true }.get(current(activity))
        (finder.javaClass.getDeclaredField("mUserFindListener").apply { isAccessible = true }.get(finder) as WebView.FindListener)
            .onFindResultReceived(0, 3, true)
        ShadowLooper.idleMainLooper()
        // onFindResultReceived(0, 3, true) means match index 0 of 3 matches, search done. The bar
        // shows it one-based as "1/3", found among every text under the top bar.
        assertTrue(activity.findViewById<View>(R.id.topNavBar).let(::texts).contains("1/3"))
    }

    /**
     * Depth-first collection: a TextView gives its own text, a ViewGroup concatenates its
     * children's texts in order, and any other view gives nothing.
     */
    private fun texts(view: View): List<String> = (view as? android.widget.TextView)?.let { listOf(it.text.toString()) }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } } ?: emptyList()

    @Test
    fun tabTapSwitchesToItsWebViewLoadsItOnceAndStaysAcrossRecreation() {
        // Built by hand rather than with start() so that the controller stays available for
        // recreate() below.
        val screen = Robolectric.buildActivity(MainContentActivity::class.java).setup()
        val activity = screen.get()
        pageStarted(current(activity))
        val home = current(activity)
        // Selecting the audio tab hides the home container and shows a web view whose URL ends in
        // audio/.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.spon_navigation_audio
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webViewContainer01).visibility)
        assertTrue(loaded(current(activity)).endsWith("audio/"))
        // Switching back to home yields the very same WebView instance, so the tab's page is kept
        // rather than rebuilt.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.spon_navigation_home
        ShadowLooper.idleMainLooper()
        assertEquals(home, current(activity))
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_bar).selectedItemId = R.id.spon_navigation_audio
        ShadowLooper.idleMainLooper()
        // The audio tab is selected before recreation. Afterwards the fourth container is the one
        // on show and the home container stays hidden, so the selected tab survives recreation.
        screen.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.webViewContainer04).visibility)
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.webViewContainer01).visibility)
    }

    @Test
    fun pageMessagesReachTheScreenAndThePage() {
        val activity = start()
        val webView = current(activity) as MainContentWebView
        // Sharing must be enabled in the page context before a ShareLink message starts a share.
        bridge(webView).sendPageContext("""{"url":"${UrlUtils.getHomeUrl()}","subdomain":"","isSharingEnabled":true}""")
        later()
        bridge(webView).sendMessage("""{"id":"ShareLink","title":"A story","link":"https://news.example/a-story"}""")
        ShadowLooper.idleMainLooper()
        // ViewModelProvider scoped to the activity returns the instance the screen itself uses, so
        // its page context reflects what the bridge delivered.
        val viewModel = ViewModelProvider(activity)[WebPageViewModel::class.java]
        assertTrue((viewModel.pageContext.value as app.webview.PageContext).sharingEnabled)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://news.example/a-story"))
        // WebViewReady makes the screen answer with a PageStatus message. Inside it the URL's
        // slashes appear escaped as \/, and isLoggedIn is false on this fresh start.
        bridge(webView).sendMessage("""{"id":"WebViewReady"}""")
        ShadowLooper.idleMainLooper()
        assertEquals(
            """javascript:window.navigator.webBridge.sendMessage('{"id":"PageStatus","url":"https:\/\/news.example\/","isLoggedIn":false}')""",
            loaded(webView)
        )
    }

    @Test
    fun appNavigationOpensTheSettingsTheOfflineLibraryAndThePlaylist() {
        val activity = start()
        // navigate() clears the cooldown on each call, so four navigations in a row each start
        // their screen.
        assertEquals(NativeSettingsActivity::class.java.name, navigate(activity, "appinfo")!!.component!!.className)
        assertEquals(OfflineLibraryActivity::class.java.name, navigate(activity, "offlinelibrary")!!.component!!.className)
        assertEquals(PushSettingsActivity::class.java.name, navigate(activity, "push")!!.component!!.className)
        // The playlist target opens a bottom sheet in this activity instead of starting one, so
        // the returned intent is ignored.
        navigate(activity, "playlist")
        assertTrue(activity.supportFragmentManager.findFragmentByTag("audioPlaylistBottomSheet") is AudioPlaylistBottomSheetDialog)
    }

    /**
     * Under Robolectric the price lookup has no store to ask, yet the page still gets an answer.
     */
    @Test
    fun pricesWithoutThePlayStoreAnswerThePageWithAnError() {
        val activity = start()
        val webView = current(activity)
        bridge(webView).sendMessage("""{"id":"GetFormattedPrice","offers":[{"productId":"manager_no_ads_monthly","basePlanId":"p1m","isSubscription":true}]}""")
        // The answer reaches the web view asynchronously, so the test waits until a FormattedPrice
        // URL has been loaded.
        awaitMain { loaded(webView).contains("FormattedPrice") }
        // Each requested offer comes back with its productId and basePlanId, an empty offerId and
        // formattedPrice, and hasError true.
        assertTrue(loaded(webView).contains(""""productId":"manager_no_ads_monthly","basePlanId":"p1m","offerId":"","formattedPrice":"","hasError":true"""))
    }

    @Test
    fun onTheHomePageADueRatingPromptShowsAndLaterIsKept() {
        val app = MainApplication.instance
        fun state() = runBlocking { app.dataStoreManager.getString(SettingsKeyRegistry.ratingState, "", app) }
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, eight days before now. The test expects that
        // to be old enough for the prompt to be due.
        val eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L
        app.dataStoreManager.putString(SettingsKeyRegistry.ratingState, "SHOW_FIRST_TIME", app)
        app.dataStoreManager.putLong(SettingsKeyRegistry.ratingTimestamp, eightDaysAgo, app)
        // Waits until the timestamp reads back from the data store before starting the screen, so
        // the start does not race the write.
        awaitMain { runBlocking { app.dataStoreManager.getLong(SettingsKeyRegistry.ratingTimestamp, 0L, app) } == eightDaysAgo }
        start()
        // The rating dialog is recognised by its star bar. Its neutral button is the "later"
        // choice, after which the stored state turns to SHOW_LATER.
        awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<RatingBar>(R.id.rating_dialog_stars) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        awaitMain { state() == "SHOW_LATER" }
    }

    @Test
    fun accessTokenLogsInAndCloseAccountLogsOut() {
        val activity = start()
        val webView = current(activity)
        val viewModel = ViewModelProvider(activity)[WebPageViewModel::class.java]
        // An account URL with an accessToken query parameter counts as a login. The token becomes
        // accountId and isLoggedIn turns true with no looper idling in between.
        client(webView).shouldOverrideUrlLoading(webView, UrlUtils.INSTANCE.accountUrl + "?accessToken=abc123")
        assertEquals("abc123", viewModel.accountId.value)
        assertTrue(viewModel.isLoggedIn().value!!)
        // The closeaccount scheme logs out and blanks the web view with about:blank.
        client(webView).shouldOverrideUrlLoading(webView, "nativeapp://closeaccount")
        assertFalse(viewModel.isLoggedIn().value!!)
        assertEquals("about:blank", loaded(webView))
    }

    @Test
    fun networkErrorShowsTheNoConnectionLayoutAndRetryReloads() {
        val activity = start()
        val webView = current(activity)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The screen answers it by showing the
        // no-connection layout.
        client(webView).onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", UrlUtils.getHomeUrl())
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_connection_layout).visibility)
        // The retry tap reloads the same web view once, straight away.
        activity.findViewById<View>(R.id.noConnectionRetryButton).performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The reload's page finishes (what the screen does then: Robolectric's WebView reports no
        // progress); two seconds after the tap the screen shows the bar again and retries.
        ActivityButtonBinder.INSTANCE.hideLoadingOverlay(activity)
        // The progress bar starts invisible here, so any later change is visible in the asserts
        // that follow.
        val progressBar = activity.findViewById<View>(R.id.progressBar)
        assertEquals(View.INVISIBLE, progressBar.visibility)
        // A wall-clock wait, since the paused looper does not drive the timer. 2.5 s leaves a
        // margin over the two-second delay.
        Thread.sleep(2500)
        // The timer hands its work to the main thread: nothing changed on the timer's thread.
        assertEquals(View.INVISIBLE, progressBar.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Only when the main looper is drained does the posted work run: the bar shows again and a
        // second reload happens.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(2, shadowOf(webView).reloadInvocations)
        activity.finish()
    }

    @Test
    fun backLeavesTheArticleThenAsksOnceThenLeaves() {
        val activity = start()
        // Following an article link from the home page switches the screen to the article's web
        // view.
        client(current(activity)).shouldOverrideUrlLoading(current(activity), "https://news.example/politik/a-story-a-1.html")
        ShadowLooper.idleMainLooper()
        // The first back press leaves the article and returns to the home URL.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(UrlUtils.getHomeUrl(), loaded(current(activity)))
        // On the home page the first back press only shows the toast, synchronously, and keeps the
        // screen. The second one finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageAudioStartsThePlaybackServiceWithTheRequest() {
        val activity = start()
        // An audio request also starts a cooldown, so one left over would drop this request.
        later()
        bridge(current(activity)).startNativeAudioPlayer(
            """{"targetUrl":{"audioUrl":"https://news.example/a.mp3","headline":"A story","posterUrl":"https://news.example/a.jpg"}}"""
        )
        ShadowLooper.idleMainLooper()
        // Robolectric records started services on the application, whichever context started them.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AppAudioService::class.java.name, service.component!!.className)
        // The request travels as a Serializable extra under audioRequest. Its audioUrl is the one
        // from targetUrl in the page's JSON.
        assertEquals("https://news.example/a.mp3", (service.getSerializableExtra("audioRequest") as AudioRequest).audioUrl)
    }
}
