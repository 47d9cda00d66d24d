/*
 * Creates one MainContentWebView per WebViewInstance inside that instance's layout container,
 * wires each web view's client and bridge LiveData to WebPageViewModel and to the activity's host
 * interfaces, and switches which container is visible. The controller holds all of this state
 * itself: the shown instance, the last top-level instance that the lower view returns to, and a
 * pending deep link or tab that init uses once. init must run after the activity's layout with the
 * container ids is in place, because createWebView looks the containers up by id. Every other
 * method works on the web views that init stored.
 */
package app.webview

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.audio.AudioRequest
import app.util.ActivityButtonBinder
import app.util.AppNavRouter
import app.util.UrlUtils
import content.ContentHost
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.webview.MainContentWebView
import host.BaseActivityHost
import host.WebScreenHost
import media.MediaListener
import purchase.ActionHost
import purchase.PurchaseHost
import purchase.ShareHost
import java.util.EnumMap

/**
 * Hosts the five top-level web views and the lower one. Each gets its MainContentWebViewClient,
 * FullscreenChromeClient and AndroidBridge; their events feed WebPageViewModel and the activity's
 * host interfaces. One controller belongs to one activity.
 */
class MultiWebViewController {
    /**
     * EnumMap iterates in enum order and holds only the web views whose creation succeeded, so a
     * lookup returns null for an instance that was never built.
     */
    private val webViews = EnumMap<WebViewInstance, MainContentWebView>(WebViewInstance::class.java)
    /**
     * The instance whose container is visible; error and page-context events from the other
     * instances are not applied to the screen.
     */
    private var current = WebViewInstance.TOP_LEVEL_WEB_VIEW_01
    /**
     * The tab shown again when the lower web view closes or backs out. Only switchTo (for
     * top-level instances) and restoreState change it, so it never holds the lower view.
     */
    private var lastTopLevel = WebViewInstance.TOP_LEVEL_WEB_VIEW_01
    /**
     * Set by the activity before init. init reads and clears both, and a deep link takes
     * precedence over a pending tab.
     */
    private var pendingDeepLink: String? = null
    private var pendingInstance: WebViewInstance? = null
    /**
     * Set by switchTo when fromDeepLink is passed, and cleared by onNavigationUpdated or
     * setDeepLinkLoading.
     */
    private var deepLinkLoading = false
    /**
     * Turns false as soon as one web view fails to be created; callers read it through
     * isWebViewAvailable.
     */
    private var webViewAvailable = true

    /**
     * Builds the web views in enum order, then picks what to show: saved state first, then a
     * pending deep link in the lower view, then a pending tab, then the first tab.
     */
    fun init(activity: AppCompatActivity, savedInstanceState: Bundle?) {
        for (instance in WebViewInstance.values()) {
            try {
                createWebView(activity, instance)
            } catch (e: RuntimeException) {
                // No WebView provider is installed or it failed to start.
                Log.e(TAG, "web view $instance could not be created", e)
                // init returns here, so the later instances are never created and nothing is
                // switched to; only the instances built before the failure are in the map.
                webViewAvailable = false
                return
            }
        }
        // After a restore, init returns before the pending deep link and tab are read, so both
        // stay set.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
            return
        }
        // Both values are cleared before switching so that a later init does not replay them.
        val deepLink = pendingDeepLink
        val instance = pendingInstance
        pendingDeepLink = null
        pendingInstance = null
        when {
            // A deep link always opens in the lower web view, and fromDeepLink sets
            // deepLinkLoading.
            deepLink != null -> switchTo(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, deepLink, fromDeepLink = true)
            // forceReload makes the chosen tab load its home url even if it already has a page.
            instance != null -> switchTo(activity, instance, forceReload = true)
            else -> switchTo(activity, WebViewInstance.TOP_LEVEL_WEB_VIEW_01, forceReload = true)
        }
    }

    /**
     * Wraps each web view in its own SwipeRefreshLayout, whose pull gesture reloads that web view,
     * and adds the pair to the instance's container at full size.
     */
    private fun createWebView(activity: AppCompatActivity, instance: WebViewInstance) {
        val container = activity.findViewById<ViewGroup>(containerId(instance))
        val refresh = SwipeRefreshLayout(activity)
        val webView = MainContentWebView(activity, null)
        refresh.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refresh.setOnRefreshListener { webView.reload() }
        container.addView(refresh, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Each instance gets its own client, so the events observed below always refer to that
        // instance.
        val client = MainContentWebViewClient(instance)
        webView.webViewClient = client
        webView.webChromeClient = FullscreenChromeClient(activity, refresh)
        // Find-in-page results go back to the toolbar's search bar as "match/count".
        webView.setFindListener { active, count, done ->
            if (done) (activity as? BaseActivityHost)?.applySearchResult(if (count == 0) "0/0" else "${active + 1}/$count")
        }
        // The web view is stored before the observers are attached, so any event that calls
        // switchTo finds it in the map.
        webViews[instance] = webView
        observeClient(activity, instance, client)
        observeBridge(activity, instance, webView.androidBridgeLiveData)
    }

    /**
     * The when covers every enum constant, so a new WebViewInstance cannot compile until it is
     * given a container id.
     */
    private fun containerId(instance: WebViewInstance): Int = when (instance) {
        WebViewInstance.TOP_LEVEL_WEB_VIEW_01 -> R.id.webViewContainer01
        WebViewInstance.TOP_LEVEL_WEB_VIEW_02 -> R.id.webViewContainer02
        WebViewInstance.TOP_LEVEL_WEB_VIEW_03 -> R.id.webViewContainer03
        WebViewInstance.TOP_LEVEL_WEB_VIEW_04 -> R.id.webViewContainer04
        WebViewInstance.TOP_LEVEL_WEB_VIEW_05 -> R.id.webViewContainer05
        WebViewInstance.LOWER_LEVEL_WEB_VIEW -> R.id.lowerWebViewContainer
    }

    /**
     * ViewModelProvider is scoped to the activity, so all web views share one WebPageViewModel.
     */
    private fun pageViewModel(activity: AppCompatActivity) = ViewModelProvider(activity)[WebPageViewModel::class.java]

    /**
     * Casts to LiveData of nullable T and drops null values, so handlers only see real events. The
     * cast is unchecked, so a wrong T surfaces as a ClassCastException inside the handler.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> LiveData<*>.watch(activity: AppCompatActivity, onValue: (T) -> Unit) =
        (this as LiveData<T?>).observe(activity) { if (it != null) onValue(it) }

    private fun observeClient(activity: AppCompatActivity, instance: WebViewInstance, client: MainContentWebViewClient) {
        // about:blank never reaches navigation; every other url updates it with its instance.
        client.pageUrl.watch<String>(activity) { url ->
            if (url != "about:blank") {
                (activity as? WebScreenHost)?.updateNavigation(url, instance, false)
            }
        }
        // Every finished page hides the loading overlay, whichever instance it belongs to.
        client.pageFinished.watch<Boolean>(activity) {
            ActivityButtonBinder.INSTANCE.hideLoadingOverlay(activity)
            (activity as? WebScreenHost)?.onWebViewUrlChanged(instance)
        }
        // The customer-management pages hand over the access token (login) or null (logout).
        client.accessToken.observe(activity) { token -> pageViewModel(activity).setAccountId(token as String?) }
        // A url that the client hands to another web view always opens in the lower web view.
        client.otherWebViewUrl.watch<String>(activity) { url ->
            switchTo(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, url)
        }
        // A blank page only closes the lower web view while that view is shown; the last tab
        // returns and the host is told. Blank pages in other instances are ignored.
        client.blankPageVisible.watch<Boolean>(activity) {
            if (instance == WebViewInstance.LOWER_LEVEL_WEB_VIEW && current == instance) {
                switchTo(activity, lastTopLevel)
                (activity as? WebScreenHost)?.onCloseWebView()
            }
        }
        // Errors from hidden web views are dropped, so a background load cannot cover the visible
        // page with the no-connection layout.
        client.errorCodes.watch<Int>(activity) { code ->
            if (instance == current) {
                ActivityButtonBinder.INSTANCE.showNoConnectionLayout(code, activity)
            }
        }
    }

    private fun observeBridge(activity: AppCompatActivity, instance: WebViewInstance, bridge: PurchaseViewModel) {
        // The application's extra keys are read once here and compared with the event keys in the
        // branches below.
        val app = MainApplication.instance
        // The page context is always stored per instance. The header title and the bottom-sheet
        // flag are updated only for the shown instance.
        bridge.pageContextLiveData.watch<PageContext>(activity) { pageContext ->
            val viewModel = pageViewModel(activity)
            viewModel.setPageContextFor(instance, pageContext)
            if (instance == current) {
                viewModel.setPageContext(pageContext)
                viewModel.setHeaderTitle(pageContext.headerTitle)
                viewModel.setBottomSheetEnabled(pageContext.isBottomSheetEnabled)
            }
        }
        // Bookmark status is stored for every instance, but the sharing flag follows only the
        // shown instance.
        bridge.bookmarkStatusLiveData.watch<Boolean>(activity) { isBookmarked ->
            val viewModel = pageViewModel(activity)
            viewModel.setBookmarkStatus(instance, isBookmarked)
            // NavigationFragment reads the bookmark status from this holder.
            if (instance == current) viewModel.setSharingEnabled(isBookmarked)
        }
        // When a page reports ready, it receives its page status first, and then the host learns
        // that the instance is ready.
        bridge.webViewReadyLiveData.watch<Boolean>(activity) {
            sendPageStatus(activity, instance)
            (activity as? WebScreenHost)?.onWebViewInstanceReady(instance)
        }
        // The key selects the action, and any key not listed goes to ActionHost. Every host call
        // uses as?, so an activity that lacks the interface drops the event.
        bridge.navigationEventLiveData.watch<Pair<String, Any?>>(activity) { (key, value) ->
            when (key) {
                // Leading slash handling, for example: value "/profile" gives accountUrl +
                // "/profile", while null, "" or "/" gives accountUrl unchanged.
                app.navigateToAccountExtraKey -> switchTo(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW,
                    UrlUtils.INSTANCE.accountUrl + (value as String? ?: "").removePrefix("/").let { if (it.isEmpty()) it else "/$it" })
                app.navigateToLogoutExtraKey -> switchTo(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, UrlUtils.INSTANCE.logoutUrl)
                app.openExternalPdfExtraKey -> (activity as? ContentHost)?.openPdf(value as String)
                else -> (activity as? ActionHost)?.onBundleKeyAction(key)
            }
        }
        // There is no else branch, so payload keys other than these three are ignored.
        bridge.navigationPayloadEventLiveData.watch<Pair<String, Pair<*, *>>>(activity) { (key, value) ->
            when (key) {
                // The pair holds the target url first and the domain second.
                app.navigateToLoginExtraKey -> {
                    val targetUrl = value.first as String
                    val domain = value.second as String
                    // An empty target url falls back to the authentication url for the domain; for
                    // example, ("", d) loads getAuthenticateUrl(d).
                    val url = if (targetUrl.isNotEmpty()) targetUrl else UrlUtils.INSTANCE.getAuthenticateUrl(domain)
                    switchTo(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, url)
                }
                app.contentForSharingExtraKey -> (activity as? ShareHost)?.shareContent(value)
                app.triggerPublicationDownloadExtraKey -> (activity as? ContentHost)?.startDownloadUrls(value)
            }
        }
        // The event key is ignored; the pair's first value is passed as the deep link url and the
        // second as the save-pending flag.
        bridge.onboardingSubmitLiveData.watch<Pair<String, Pair<String, Boolean>>>(activity) { (_, value) ->
            (activity as? ContentHost)?.finishOnboarding(value.first, value.second)
        }
        // Price requests and eligibility checks both carry a ProductOfferList and go to
        // PurchaseHost.
        bridge.formattedPriceRequestLiveData.watch<ProductOfferList>(activity) { (activity as? PurchaseHost)?.loadIapOffers(it) }
        bridge.offerEligibilityVerificationDataLiveData.watch<ProductOfferList>(activity) {
            (activity as? PurchaseHost)?.loadIapOfferDialog(it)
        }
        // Purchase requests go to PurchaseHost and audio requests to MediaListener.
        bridge.purchaseRequestLiveData.watch<InAppPurchaseRequest>(activity) { (activity as? PurchaseHost)?.startPurchase(it) }
        bridge.audioRequestLiveData.watch<AudioRequest>(activity) { (activity as? MediaListener)?.onAudioRequested(it) }
    }

    /** Tells the page in [instance] its url, query and login state (PageStatus). */
    private fun sendPageStatus(activity: AppCompatActivity, instance: WebViewInstance) {
        // An instance that has no web view receives nothing.
        val webView = webViews[instance] ?: return
        val url = webView.url
        // The query is null when the page has no url or its url has no query part.
        val query = url?.let { android.net.Uri.parse(it).query }
        // A null login value counts as logged out.
        val loggedIn = pageViewModel(activity).isLoggedIn().value == true
        val message = JavascriptCalls.instance.buildPageStatusPayload(url, query, loggedIn)
        // The payload is placed inside a single-quoted JavaScript string and handed to the page's
        // webBridge.sendMessage through a javascript: url.
        webView.loadUrl("javascript:window.navigator.webBridge.sendMessage('$message')")
    }

    /**
     * Every load made through this controller first has the cache mode set for its url.
     */
    private fun load(webView: WebView, url: String) {
        WebViewCachePolicy.instance.applyCacheMode(webView, url, false)
        webView.loadUrl(url)
    }

    /**
     * Shows [instance]. A given url is loaded; otherwise a web view that has no page yet, or a
     * forced reload, loads the tab's own home url.
     */
    fun switchTo(
        activity: AppCompatActivity,
        instance: WebViewInstance,
        url: String? = null,
        forceReload: Boolean = false,
        fromDeepLink: Boolean = false
    ) {
        // An instance that was never created leaves the screen and all state unchanged.
        val webView = webViews[instance] ?: return
        // Exactly one container is left visible, and all the others become GONE.
        for (other in WebViewInstance.values()) {
            activity.findViewById<View>(containerId(other))?.visibility = if (other == instance) View.VISIBLE else View.GONE
        }
        current = instance
        // Only top-level instances are remembered, so closing the lower view always leads back to
        // a tab.
        if (instance.isTopLevel) lastTopLevel = instance
        if (fromDeepLink) deepLinkLoading = true
        // Priority order: a given url always loads. Otherwise a forced or never-loaded view loads
        // its home url. Otherwise the existing page stays and only navigation is updated with its
        // url.
        when {
            url != null -> load(webView, url)
            forceReload || webView.url == null -> load(webView, AppNavRouter.INSTANCE.getHomeUrlFor(instance))
            else -> (activity as? WebScreenHost)?.updateNavigation(webView.url!!, instance, false)
        }
    }

    /**
     * Throws when the current instance has no web view, so this needs a successful init.
     */
    fun getCurrentWebView(activity: AppCompatActivity): WebView = webViews[current]!!

    fun getCurrentInstance(activity: AppCompatActivity): WebViewInstance = current

    fun isActive(activity: AppCompatActivity, instance: WebViewInstance): Boolean = current == instance

    /**
     * Returned in enum order, because EnumMap iterates that way.
     */
    fun getWebViews(activity: AppCompatActivity): List<WebView> = webViews.values.toList()

    fun isWebViewAvailable(activity: AppCompatActivity): Boolean = webViewAvailable

    /** Back in the current web view's history; the lower web view at its first page returns to the last tab. */
    fun goBack(activity: AppCompatActivity): Boolean {
        // Uses the current web view's history, or returns false when that web view does not exist.
        val webView = webViews[current] ?: return false
        // A previous entry that is blank is not gone back to; the step is handled as if there were
        // no history.
        if (webView.canGoBack() && !webView.isPreviousBlank) {
            webView.goBack()
            return true
        }
        // The lower web view at the start of its history goes back to the last tab, and back
        // counts as handled.
        if (current == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
            switchTo(activity, lastTopLevel)
            return true
        }
        // false means that neither history nor the lower view used the back press.
        return false
    }

    /** A page in "fullscreen" display mode is shown without the top and bottom bars. */
    fun applyDisplayMode(activity: AppCompatActivity, displayMode: String?) {
        // Any other mode, including null, shows both bars.
        val visibility = if (displayMode == "fullscreen") View.GONE else View.VISIBLE
        activity.findViewById<View>(R.id.topNavBar)?.visibility = visibility
        activity.findViewById<View>(R.id.bottomNavBar)?.visibility = visibility
    }

    fun resetToTop(activity: AppCompatActivity) {
        // Only the shown web view scrolls; the others keep their positions.
        webViews[current]?.scrollTo(0, 0)
    }

    fun reload(activity: AppCompatActivity) {
        webViews[current]?.reload()
    }

    fun loadUrl(activity: AppCompatActivity, url: String) {
        // Loads into the shown web view through the cache policy, without switching instance.
        webViews[current]?.let { load(it, url) }
    }

    /**
     * Redirect urls always open in the lower web view.
     */
    fun loadRedirectUrl(activity: AppCompatActivity, url: String) = switchTo(activity, WebViewInstance.LOWER_LEVEL_WEB_VIEW, url)

    fun setPendingDeepLink(url: String?) {
        pendingDeepLink = url
    }

    fun setPendingInstance(instance: WebViewInstance) {
        pendingInstance = instance
    }

    /**
     * True while a tab is queued for init.
     */
    fun hasPendingTopLevelToggle(): Boolean = pendingInstance != null

    fun setDeepLinkLoading(loading: Boolean) {
        deepLinkLoading = loading
    }

    /**
     * False when the shown web view has no url yet.
     */
    fun isOnboardingPending(): Boolean =
        webViews[current]?.url?.startsWith(UrlUtils.INSTANCE.onboardingUrl) == true

    fun onNavigationUpdated(activity: AppCompatActivity) {
        // Clears the flag that a deep-link switchTo set.
        deepLinkLoading = false
    }

    /**
     * Hidden web views are paused and resumed together with the shown one.
     */
    fun pause(activity: AppCompatActivity) = webViews.values.forEach { it.onPause() }

    fun resume(activity: AppCompatActivity, newIntentReceived: Boolean) = webViews.values.forEach { it.onResume() }

    fun refreshLayout(activity: AppCompatActivity) {
        // Only the shown web view is laid out again.
        webViews[current]?.requestLayout()
    }

    /**
     * Each web view's history goes into its own bundle under its stateName, next to the current
     * and last top-level instances.
     */
    fun saveState(activity: AppCompatActivity, outState: Bundle) {
        for ((instance, webView) in webViews) {
            val state = Bundle()
            webView.saveState(state)
            outState.putBundle(instance.stateName, state)
        }
        outState.putSerializable(CURRENT_KEY, current)
        outState.putSerializable(LAST_TOP_LEVEL_KEY, lastTopLevel)
    }

    /** Gives each web view its saved history and shows the web view that was active. */
    fun restoreState(savedInstanceState: Bundle) {
        // A web view without a saved bundle, or one that already has a page, is skipped, so a
        // loaded page is not overwritten.
        for ((instance, webView) in webViews) {
            val state = savedInstanceState.getBundle(instance.stateName) ?: continue
            if (webView.url == null) webView.restoreState(state)
        }
        (savedInstanceState.getSerializable(LAST_TOP_LEVEL_KEY) as WebViewInstance?)?.let { lastTopLevel = it }
        // If no current instance was saved, neither current nor visibility changes.
        val saved = savedInstanceState.getSerializable(CURRENT_KEY) as WebViewInstance? ?: return
        current = saved
        // The activity comes from the web view's context. If that is not an AppCompatActivity,
        // current has changed but the containers keep their visibility.
        val activity = webViews[saved]?.context as? AppCompatActivity ?: return
        for (other in WebViewInstance.values()) {
            activity.findViewById<View>(containerId(other))?.visibility = if (other == saved) View.VISIBLE else View.GONE
        }
    }

    /**
     * TAG is the log tag; the two keys name the saveState entries that restoreState reads back.
     */
    companion object {
        private const val TAG = "MultiWebViewController"
        private const val CURRENT_KEY = "currentWebViewInstance"
        private const val LAST_TOP_LEVEL_KEY = "lastTopLevelWebViewInstance"
    }
}
