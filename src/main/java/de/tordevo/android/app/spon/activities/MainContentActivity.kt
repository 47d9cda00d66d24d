/*
 * Hosts the app's multiple web views and connects them to native features: navigation updates,
 * deep links, toolbar and search actions, the audio player UI, banners, in-app billing, dialogs
 * and background cleanup work. Launch extras or saved state are read in onCreate before
 * webViewManager.init, so a pending deep link or web view instance is already set when init runs;
 * later deep links arrive through onNewIntent. Web view callbacks such as updateNavigation and
 * onFragmentAction drive most behaviour, and results go back to the page as "javascript:" urls on
 * the current web view. Timers and AsyncTasks run off the main thread and post back with
 * runOnUiThread, guarded by isFinishing, and the pause and destroy callbacks cancel most of them.
 */
package de.tordevo.android.app.spon.activities

import ui.feedback.FeedbackDialogs
import ui.feedback.ResultStatus
import ui.feedback.ResultStore
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.os.AsyncTask
import android.os.Bundle
import android.os.Messenger
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.audio.AudioRequest
import app.audio.PlaybackSpeed
import banner.AnimationType
import banner.BannerAction
import banner.BannerDisplayer
import banner.BannerNotifManager
import app.billing.BillingUpdateHandler
import app.billing.BillingOfferEligibilityHandler
import app.billing.BillingLocalizedPricesHandler
import app.billing.BillingHandler
import app.billing.PurchaseRegistry
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.activities.BarAnimator
import app.activities.SettingsHelper
import app.bridge.WebViewBridge
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import content.ContentHost
import app.analytics.PreferenceKeys
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.CleanupGlideCacheWorker
import de.tordevo.android.app.spon.audio.auto.CleanupAutoImagesWorker
import de.tordevo.android.app.spon.audio.offline.DeleteOutdatedAudiosWorker
import de.tordevo.android.app.spon.billing.account_linking.LinkAccountWorker
import de.tordevo.android.app.spon.layout.FontSizeDialogFragment
import de.tordevo.android.app.spon.layout.FontSizeListener
import de.tordevo.android.app.spon.offline_library.DeleteOutdatedPublicationsWorker
import de.tordevo.android.app.spon.offline_library.PublicationDownloadWorker
import de.tordevo.android.app.spon.offline_library.ui.OfflineLibraryActivity
import de.tordevo.android.app.spon.push.settings.PushSettingsActivity
import de.tordevo.android.app.spon.rating.RatingDialogListener
import de.tordevo.android.app.spon.rating.RatingPrompt
import dialog.StartupDialogHandler
import helper.AccountChangeHandler
import app.util.ActivityButtonBinder
import app.util.AppNavRouter
import app.util.AudioUiHelper
import app.util.BottomPrintMapper
import app.util.CombinedMarginHelper
import app.util.CooldownTracker
import app.util.CooldownType
import app.util.DialogStyler
import app.util.EdgeToEdgeHelper
import app.util.FontSizeController
import helper.OnboardingDialog
import app.util.ThemeDialog
import app.util.ToastHelper
import app.util.UrlUtils
import host.AudioActivityHost
import host.AudioHost
import ui.AudioPlaylistDialogPartner
import player.AudioServiceCallback
import host.BaseActivityHost
import host.HostActivity
import host.LinkActivity
import host.MainScreenHost
import host.ProgressActivity
import host.RedirectHost
import host.WebScreenHost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.external.ReferrerStore
import app.navigation.UrlBuilder
import app.navigation.UrlHelper
import media.MediaListener
import messaging.PushBarStateMapper
import app.push.ui.PushBarSwitch
import navigation.MainAction
import navigation.NavigationCoordinator
import app.audio.session.AudioClientData
import app.audio.session.AudioPositionData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPlaylistRepository
import app.audio.session.AudioPreparingState
import app.audio.session.AudioSessionState
import audio.download.AudioDownloadInfo
import playlistsync.PlaylistSyncManager
import purchase.ActionHost
import purchase.PurchaseHost
import purchase.ShareHost
import app.push2.OnboardingTagParser
import app.push2.PushTagManager
import app.push2.RatingDialogHelper
import app.session.PushPreferences
import sharing.ShareData
import sharing.ShareHelper
import tracking.ContentTracker
import app.util2.AppInfo
import app.util2.ColorUtils
import app.util2.GeneralUrlUtils
import app.util2.StringUtils
import app.webview.InAppPurchaseRequest
import app.webview.JavascriptCalls
import app.webview.MultiWebViewController
import app.webview.PageContext
import app.webview.ProductOfferList
import app.webview.ScrollOverrideBehavior
import app.webview.WebPageViewModel
import app.webview.WebViewInstance
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Implements many host and listener interfaces so the web view controller, audio service, banner
 * manager, billing handlers and dialogs built with `this` can all call back into this one
 * activity; most overrides just delegate to AudioUiHelper, webViewManager or
 * navigationCoordinator.
 */
class MainContentActivity : AppCompatActivity(), WebScreenHost, HostActivity, BaseActivityHost, MainScreenHost,
    FontSizeListener, ContentHost, ShareHost, ActionHost, PurchaseHost, RedirectHost, AudioServiceCallback,
    AudioActivityHost, AudioHost, AudioPlaylistDialogPartner, BannerDisplayer, MediaListener, ProgressActivity,
    LinkActivity, WebViewBridge, SettingsHelper, BarAnimator, RatingDialogListener {

    /**
     * True while a rating prompt started by handleHomePageActive is considered showing. It blocks
     * a second RatingPrompt check, is cleared on non-home pages and by the rating callbacks, and
     * survives recreation through the saved state.
     */
    private var isShowingAppRatingDialog = false
    /**
     * Nulled in onDestroy, so coroutines that run later and reach it through ?. do nothing instead
     * of showing a dialog on a destroyed activity.
     */
    private var ratingHelper: StartupDialogHandler? = StartupDialogHandler(this)
    /**
     * Set from the launch bundle or from onNewIntent, and consumed by isDeepLinkChangedSafe on the
     * next non-home navigation update.
     */
    private var pendingDeepLinkUrl: String? = null
    /**
     * Set only when the extras also carry the add-bookmark key; once the current web view reaches
     * exactly this url, onWebViewUrlChanged sends a default page status and clears it.
     */
    private var pendingNavigationUrl: String? = null
    private val webViewManager = MultiWebViewController()
    private val navigationCoordinator = NavigationCoordinator()
    private val inAppMessageManager = PushBarSwitch()
    /**
     * The four billing handlers are created lazily on first use and disposed in releaseHandlers
     * during onDestroy.
     */
    private var accountLinkHandler: BillingHandler? = null
    private var accountLinkHandlerRef: BillingUpdateHandler? = null
    private var iapOffersHandler: BillingLocalizedPricesHandler? = null
    private var iapOffersDialogHandler: BillingOfferEligibilityHandler? = null
    /**
     * Each of the four Timer fields holds at most one pending one-shot task; starting a new one
     * cancels the previous one first, so two callbacks of the same kind never run for the same
     * field.
     */
    private var startupTimer: Timer? = null
    override val audioSessionState = AudioSessionState()
    private var playlistReceiver: BroadcastReceiver? = null
    /**
     * Scroll offset and instance captured in prepareForCustomView and restored 400 ms after
     * onCustomViewHidden.
     */
    private var savedScrollY = 0
    private var savedWebViewInstance: WebViewInstance? = null
    private var scrollRestoreTimer: Timer? = null
    /**
     * While true, the back callback is disabled, so a second back press reaches the dispatcher's
     * default handling.
     */
    private var backPressedToastShowing = false
    private var backPressedToastJob: Job? = null
    private var backPressedCallback: OnBackPressedCallback? = null
    /**
     * The first onResume after onCreate skips webViewManager.resume. The flag is saved and
     * restored, so after recreation it is already false and the resume runs.
     */
    private var isFirstResume = true
    /**
     * Set by onNewIntent, passed to webViewManager.resume, and reset at the end of each onResume.
     */
    private var newIntentReceived = false
    /**
     * Generated on first request and kept in the saved state, so the id stays the same across
     * configuration changes.
     */
    private var uniqueId: String? = null
    private var bannerTask: BannerTask? = null
    private var followUpTask: FollowUpTask? = null
    private var delayedActionTimer: Timer? = null
    /**
     * Set by dismiss; while true, showBanner ignores every request until resetBannerAnimation
     * clears it.
     */
    private var suppressAnimation = false
    private var loadingOverlayTimer: Timer? = null
    private var edgeToEdgeHelper = EdgeToEdgeHelper()
    private var combinedMarginHelper = CombinedMarginHelper()
    /**
     * Fed with pixel heights posted by HANDLE_BOTTOM_UI_HEIGHT_PX fragment actions and used as a
     * margin source in setupBottomMargins.
     */
    private var bottomUiHeight = MutableLiveData<Int?>()

    /**
     * Runs one action per toolbar payload; payloads that match no branch are ignored.
     * isUrlMatching has already let the call through, and several of these payloads skip its url
     * comparison.
     */
    private fun handleToolbarAction(payload: Int) {
        when (payload) {
            // false means the live login state from the view model is used, not the forced
            // default.
            2131296312 -> sendPageStatus(false)
            2131296313 -> webViewManager.switchTo(this, WebViewInstance.LOWER_LEVEL_WEB_VIEW, UrlUtils.getServiceUrl())
            2131296316 -> webViewManager.getCurrentWebView(this).loadUrl("javascript:window.navigator.webBridge.toggleTalk()")
            2131296319 -> openDeveloperSettingsIfEnabled()
            2131296321 -> handleBookmarkAction()
            // A back payload first closes an active search bar; only when no search is active does
            // the web view go back.
            2131296323 -> if (!isBackPressHandled()) webViewManager.goBack(this)
            // Both payload values lead to the same reset of the current web view.
            2131296324, 2131296957 -> webViewManager.resetToTop(this)
            2131296332 -> handleShareAction()
            2131296780 -> sendPlainWebMessage()
            2131296781 -> handleAudioAction()
        }
    }

    /**
     * Does nothing for null extras or when the add-bookmark key is absent. Otherwise the int
     * stored under that key is taken as a notification id, that notification is cancelled, and the
     * url is kept for onWebViewUrlChanged.
     */
    private fun cancelNotificationAndStoreUrl(deepLinkUrl: String, extras: Bundle?) {
        if (extras != null) {
            val app = MainApplication.instance
            if (extras.containsKey(app.addBookmarkExtraKey)) {
                val notificationId = extras.getInt(app.addBookmarkExtraKey)
                val notificationService = app.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationService.cancel(notificationId)
                pendingNavigationUrl = deepLinkUrl
            }
        }
    }

    private fun handleSearchBarAction(action: MainAction, searchTerm: String?) {
        val wv = webViewManager.getCurrentWebView(this)
        when (action) {
            MainAction.SEARCH_BAR_ACTION_FIND_MATCHES -> {
                // FIND_MATCHES needs a non-null searchTerm; a null here throws. The other three
                // actions ignore the term.
                wv.findAllAsync(searchTerm!!)
            }
            MainAction.SEARCH_BAR_ACTION_FIND_NEXT_MATCH -> {
                // WebView.findNext(true) steps forward through the matches and false steps
                // backward.
                wv.findNext(true)
            }
            MainAction.SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH -> {
                wv.findNext(false)
            }
            MainAction.SEARCH_BAR_ACTION_CLEAR_MATCHES -> {
                wv.clearMatches()
            }
            else -> {}
        }
    }

    /**
     * Reads the deep-link key, not the content-url key used by handleLaunchBundle, and saves its
     * string in a lifecycle-bound coroutine. A null value under the key is skipped, and the
     * coroutine is dropped if the activity is destroyed first.
     */
    private fun handleDeepLinkBundle(extras: Bundle?) {
        if (extras != null) {
            val app = MainApplication.instance
            if (extras.containsKey(app.deepLinkUrlExtraKey)) {
                val deepLinkUrl = extras.getString(app.deepLinkUrlExtraKey)
                lifecycleScope.launch {
                    if (deepLinkUrl != null) saveStringPreferenceSuspend(deepLinkUrl, this@MainContentActivity)
                }
            }
        }
    }

    private fun sendPlainWebMessage() {
        // Records the current title and url with the banner manager before asking the page to add
        // the document's audio.
        handleAccountInfoAction()
        val message = JavascriptCalls.instance.buildAddDocumentAudioPayload()
        // The payload is placed inside a single-quoted JavaScript string literal and passed to the
        // bridge's sendMessage on whichever web view is current.
        webViewManager.getCurrentWebView(this)
            .loadUrl("javascript:window.navigator.webBridge.sendMessage('$message')")
    }

    /**
     * Called from onCreate after setContentView, because the ids refer to views of the content
     * layout. Six views each get two bottom sources, the reported bottom UI height and the bottom
     * system insets. One further view gets the bottom UI height together with the top insets.
     */
    private fun setupBottomMargins() {
        combinedMarginHelper.addSource(bottomUiHeight, 2131296942, this)
        combinedMarginHelper.addSource(bottomUiHeight, 2131296943, this)
        combinedMarginHelper.addSource(bottomUiHeight, 2131296944, this)
        combinedMarginHelper.addSource(bottomUiHeight, 2131296945, this)
        combinedMarginHelper.addSource(bottomUiHeight, 2131296946, this)
        combinedMarginHelper.addSource(bottomUiHeight, 2131296588, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.bottomInsetsLiveData, 2131296942, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.bottomInsetsLiveData, 2131296943, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.bottomInsetsLiveData, 2131296944, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.bottomInsetsLiveData, 2131296945, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.bottomInsetsLiveData, 2131296946, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.bottomInsetsLiveData, 2131296588, this)
        combinedMarginHelper.addSource(bottomUiHeight, 2131296571, this)
        combinedMarginHelper.addSource(edgeToEdgeHelper.topInsetsLiveData, 2131296571, this)
        edgeToEdgeHelper.applyMainInsets(this)
    }

    private fun handleAudioAction() {
        // A local `by viewModels()` delegate still returns the activity's single WebPageViewModel,
        // so every method here that declares one reads the same state.
        val viewModel: WebPageViewModel by viewModels()
        val pageContext = viewModel.pageContext.value
        // No page context means nothing happens. A page without an audio request shows a toast,
        // and a page with one starts playback only when the AUDIO cooldown can be acquired.
        if (pageContext != null) {
            val audioRequest = pageContext.audioRequest
            if (audioRequest != null) {
                if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.AUDIO)) {
                    AudioUiHelper.startAudio(this, audioRequest, true)
                }
            } else {
                ToastHelper.INSTANCE.showShortToast(this, 2131886120)
            }
        }
    }

    /**
     * NO_RESULT returns at once and leaves the store as it is. SUCCESS and ERROR each show their
     * dialog, and every status other than NO_RESULT is then cleared, so a result is shown at most
     * once, on the next navigation update.
     */
    private fun handlePendingLinkAccountResult() {
        val result = ResultStore.instance.lastResult
        Log.d("In_App_Purchase_Logging", "handlePendingLinkAccountResult: $result")
        if (result == ResultStatus.NO_RESULT) {
            return
        } else if (result == ResultStatus.SUCCESS) {
            FeedbackDialogs.showLinkSuccess(this)
        } else if (result == ResultStatus.ERROR) {
            FeedbackDialogs.showLinkError(this)
        }
        ResultStore.instance.clearResult()
    }

    private fun isLaunchedFromHistory(): Boolean {
        // On a relaunch from recents the activity gets its original intent back with the old
        // extras. handleLaunchBundle uses this check so that those extras do not replay a deep
        // link or web view instance.
        return (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
    }

    private fun unregisterPlaylistReceiver() {
        // Safe to call when registration never happened, because the receiver field is still null
        // then.
        if (playlistReceiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(
                MainApplication.instance.applicationContext
            )
            localBroadcastManager.unregisterReceiver(playlistReceiver!!)
        }
    }

    // Returns whether the url differs from the pending deep link, which is consumed either way
    private fun isDeepLinkChangedSafe(url: String): Boolean {
        val changed = pendingDeepLinkUrl != url
        // The pending link is cleared even on a mismatch, so it only affects the first non-home
        // navigation update that follows the deep link.
        pendingDeepLinkUrl = null
        return changed
    }

    // Checks the account status at most every five minutes
    private fun scheduleAccountRefresh(isHomePage: Boolean) {
        lifecycleScope.launch {
            // The default of 0 means a first run, or one right after handleLaunchBundle reset the
            // value to 0, always goes on to the check.
            val nextCheckTime = MainApplication.instance.dataStoreManager.getLong(
                PreferenceKeys.nextAccountCheckTime, 0L, this@MainContentActivity
            )
            val now = System.currentTimeMillis()
            if (now < nextCheckTime) {
                return@launch
            }
            // The next allowed time is written before connecting. Example: a check at now =
            // 1,000,000 ms stores 1,300,000, so navigation at 1,200,000 returns early and
            // navigation at 1,300,001 checks again.
            MainApplication.instance.dataStoreManager.putLong(
                PreferenceKeys.nextAccountCheckTime, now + 300000L, this@MainContentActivity
            )
            // One BillingUpdateHandler is reused for every refresh until releaseHandlers disposes
            // it.
            if (accountLinkHandlerRef == null) {
                accountLinkHandlerRef = BillingUpdateHandler(this@MainContentActivity)
            }
            accountLinkHandlerRef!!.startConnection(isHomePage)
        }
    }

    private fun startLinkAccountWork() {
        // Enqueued only when purchases are registered. As unique work with APPEND_OR_REPLACE, a
        // new request runs after an unfinished one with the same name, or starts a fresh chain if
        // the earlier one failed or was cancelled. Expedited when quota allows, otherwise as
        // normal work.
        if (PurchaseRegistry.INSTANCE.hasPurchases()) {
            val startServiceRequest = OneTimeWorkRequest.Builder(LinkAccountWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(MainApplication.instance).enqueueUniqueWork(
                "link_account_work",
                ExistingWorkPolicy.APPEND_OR_REPLACE, startServiceRequest
            )
        }
    }

    private fun observeAccountId() {
        val viewModel: WebPageViewModel by viewModels()
        // Bound to the activity's lifecycle, so emissions arrive only while it is at least started
        // and the observer goes away on destroy.
        viewModel.accountId.observe(
            this
        ) { accountId ->
            if (StringUtils.isNullOrEmpty(accountId)) {
                // Null or empty id: if it differs from the stored primary value, the user sees a
                // toast and the account change handler runs; then the stored value, the saved
                // account id and its time are all cleared.
                if (accountId != PushPreferences.getPrimaryValue()) {
                    ToastHelper.INSTANCE.showShortToast(
                        MainApplication.instance.applicationContext,
                        2131886276
                    )
                    AccountChangeHandler.onAccountChanged(this)
                }
                PushPreferences.setPrimaryValue(null)
                val app = MainApplication.instance
                app.dataStoreManager.putString(PreferenceKeys.accountId, "", this)
                app.dataStoreManager.putLong(PreferenceKeys.accountIdTime, 0L, this)
            } else {
                // Non-empty id: the toast and account change handler run only when it differs from
                // the stored value; the value is then stored, and link-account work is tried on
                // every non-empty emission.
                if (accountId != PushPreferences.getPrimaryValue()) {
                    ToastHelper.INSTANCE.showShortToast(
                        MainApplication.instance.applicationContext,
                        2131886275
                    )
                    AccountChangeHandler.onAccountChanged(this)
                }
                PushPreferences.setPrimaryValue(accountId)
                startLinkAccountWork()
            }
        }
    }

    private fun observePageContext() {
        val viewModel: WebPageViewModel by viewModels()
        viewModel.pageContext.observe(
            this
        ) { pageContext ->
            applyPageState(this, pageContext)
        }
    }

    /**
     * Applies each new page context: the web view display mode, the push bar state, and the scroll
     * lock. Scroll changes only for the two ENFORCE values; any other behaviour leaves the current
     * setting unchanged.
     */
    private fun applyPageState(activity: MainContentActivity, pageContext: PageContext) {
        activity.webViewManager.applyDisplayMode(activity, pageContext.displayMode)
        activity.inAppMessageManager.bind(PushBarStateMapper.map(pageContext), activity)
        if (pageContext.scrollOverrideBehavior == ScrollOverrideBehavior.ENFORCE_SCROLL) {
            activity.navigationCoordinator.setScrollEnabled(activity, true)
        } else if (pageContext.scrollOverrideBehavior == ScrollOverrideBehavior.ENFORCE_NO_SCROLL) {
            activity.navigationCoordinator.setScrollEnabled(activity, false)
        }
    }

    private fun startInAppPurchase(h: InAppPurchaseRequest) {
        // Both builders start from the same redirect url. Example: trackingId "t1" gives the first
        // one isInitialPurchase=true, iapTrackingId=t1 and refreshInAppSubscriptions=true, while
        // the second gets only refreshInAppSubscriptions=true.
        val redirectUrl = UrlUtils.getPurchaseRedirectUrl(this, h.redirectPath)
        val urlBuilderA = UrlBuilder(redirectUrl)
        val urlBuilderB = UrlBuilder(redirectUrl)
        urlBuilderA.addQueryParameters(arrayOf("isInitialPurchase=true", "iapTrackingId=" + h.trackingId, "refreshInAppSubscriptions=true"))
        urlBuilderB.addQueryParameters(arrayOf("refreshInAppSubscriptions=true"))
        if (accountLinkHandler == null) {
            accountLinkHandler = BillingHandler(this)
        }
        // An empty list is passed as the details argument to launchPurchase.
        val skuDetails = ArrayList(emptyList<String>())
        accountLinkHandler!!.launchPurchase(h, skuDetails, urlBuilderA, urlBuilderB)
    }

    private fun openDeveloperSettingsIfEnabled() {
        lifecycleScope.launch {
            // Opens the developer settings only if at least one of the two keys is stored as true;
            // missing keys count as false.
            val enableDeveloperSettings = MainApplication.instance.dataStoreManager.getAnyBoolean(
                listOf(PreferenceKeys.devKey1, PreferenceKeys.devKey2), false,
                this@MainContentActivity
            )
            if (enableDeveloperSettings) {
                UrlHelper.openActivity(
                    this@MainContentActivity,
                    DeveloperSettingsActivity::class.java
                )
            }
        }
    }

    /**
     * Checks the keys in a fixed order and acts only on the first one present. Example: an intent
     * with both the open-player and open-audio keys only refreshes the playlist sheet.
     */
    private fun handleIntentExtras(intent: Intent) {
        val app = MainApplication.instance
        if (intent.hasExtra(app.playlistItemExtraKey)) {
            // A playlist item that comes back null is skipped.
            val playlistItem = intent.getSerializableExtra(app.playlistItemExtraKey) as AudioDownloadInfo?
            if (playlistItem != null) {
                AudioUiHelper.updateDownloadData(this, playlistItem)
            }
        } else if (intent.hasExtra(app.openPlayerExtraKey)) {
            AudioUiHelper.refreshPlaylistSheet(this)
        } else if (intent.hasExtra(app.openAudioExtraKey)) {
            AudioUiHelper.showIntroDialog(this)
        } else if (intent.hasExtra(app.audioServiceExtraKey)) {
            AudioUiHelper.rebindIfRunning(this)
        }
    }

    /**
     * Runs when navigation reaches the home path. It checks Play services and shows a pending
     * onboarding dialog, then the startup dialog (gated by the SHOW_DIALOG cooldown and its own
     * shouldShow) and the rating prompt unless one is already marked as showing. Finally it shows
     * any pending link-account result and refreshes the account with isHomePage set to true.
     */
    private fun handleHomePageActive() {
        Log.d("MainContentActivity", "onHomePageActive")
        checkPlayServicesAvailability()
        showPendingNotificationDialog()
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.SHOW_DIALOG)) {
            lifecycleScope.launch {
                // ratingHelper may have been nulled by onDestroy by the time the coroutine runs.
                val handler = ratingHelper ?: return@launch
                if (handler.shouldShow(this@MainContentActivity)) {
                    ratingHelper?.show()
                }
            }
        }
        lifecycleScope.launch {
            if (!isShowingAppRatingDialog) {
                // The returned value records whether the prompt is now showing; it blocks further
                // checks until a rating callback or a non-home page clears it.
                isShowingAppRatingDialog = RatingPrompt.checkAndShowRating(this@MainContentActivity)
            }
        }
        handlePendingLinkAccountResult()
        scheduleAccountRefresh(true)
    }

    /**
     * Runs for non-home pages other than the first update for the pending deep link. Besides the
     * account work, it enqueues the cleanup jobs, and the WorkManager policies and stored times
     * keep repeated calls cheap.
     */
    private fun handleNonHomePageActive() {
        Log.d("MainContentActivity", "onNonHomePageActive")
        isShowingAppRatingDialog = false
        handlePendingLinkAccountResult()
        scheduleAccountRefresh(false)
        scheduleAutoImageCleanup()
        scheduleGlideCacheCleanup()
        scheduleOutdatedAudioCleanup()
        scheduleOutdatedPublicationsDeletion()
    }

    private fun handleLaunchBundle(bundle: Bundle?) {
        val app = MainApplication.instance
        val deepLinkKey = app.contentUrlExtraKey
        var isWebViewInstanceRestored = false
        val deepLinkUrl: String?
        if (bundle != null && bundle.containsKey(deepLinkKey) && !isLaunchedFromHistory()) {
            deepLinkUrl = bundle.getString(deepLinkKey)
            if (!StringUtils.isNullOrEmpty(deepLinkUrl)) {
                Log.d("MainContentActivity", "deep link found from onCreate: $deepLinkUrl")
                pendingDeepLinkUrl = deepLinkUrl
                webViewManager.setPendingDeepLink(deepLinkUrl)
                cancelNotificationAndStoreUrl(deepLinkUrl!!, bundle)
            }
            // Runs even when the content url is empty, as long as its key is present.
            handleDeepLinkBundle(bundle)
            // Resetting the next check time to 0 makes the next scheduleAccountRefresh check the
            // account at once.
            app.dataStoreManager.putLong(PreferenceKeys.nextAccountCheckTime, 0L, this)
        } else {
            val instanceKey = app.webViewInstanceExtraKey
            if (bundle != null && bundle.containsKey(instanceKey) && !isLaunchedFromHistory()) {
                val webViewInstance = bundle.getSerializable(instanceKey) as WebViewInstance
                webViewManager.setPendingInstance(webViewInstance)
                // A restored web view instance also forces an immediate account check.
                app.dataStoreManager.putLong(PreferenceKeys.nextAccountCheckTime, 0L, this)
                isWebViewInstanceRestored = true
            }
            deepLinkUrl = null
        }
        restoreAudioIfNeeded(deepLinkUrl, isWebViewInstanceRestored)
    }

    private fun checkPlayServicesAvailability() {
        lifecycleScope.launch {
            // Checking is on by default; only a stored false skips it.
            val shouldCheck = MainApplication.instance.dataStoreManager.getBoolean(
                PreferenceKeys.checkPlayServices, true, this@MainContentActivity
            )
            if (shouldCheck) {
                val resultCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(MainApplication.instance.applicationContext)
                // 0 is ConnectionResult.SUCCESS; any other code is passed to a cancelable dialog
                // whose click listener does nothing.
                if (resultCode != 0) {
                    RatingDialogHelper.showDialog(this@MainContentActivity, resultCode, { _, _ -> }, cancelable = true)
                }
            }
        }
    }

    /**
     * Appends the builder's collected parameters to its base url and loads the result as a
     * redirect in the web view controller.
     */
    private fun openNavigationUrl(activity: MainContentActivity, navigationUrl: UrlBuilder) {
        activity.webViewManager.loadRedirectUrl(
            activity,
            GeneralUrlUtils.appendParams(navigationUrl.url, navigationUrl.parameters.toTypedArray())
        )
    }

    private fun registerPlaylistReceiver() {
        // Every local broadcast with the playlist action goes to handleIntentExtras, which handles
        // only the first extra key it recognises.
        playlistReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleIntentExtras(intent)
            }
        }
        // The same application-context LocalBroadcastManager is used here and in
        // unregisterPlaylistReceiver, so registration and removal match.
        val localBroadcastManager = LocalBroadcastManager.getInstance(
            MainApplication.instance.applicationContext
        )
        localBroadcastManager.registerReceiver(
            playlistReceiver!!,
            IntentFilter("AUDIO_PLAYLIST_INTENT_ACTION")
        )
    }

    /**
     * Called on each navigation update, so moving to a new page ends the double-back window: the
     * callback is enabled again and the next back press goes to the web view first.
     */
    private fun cancelBackPressedToastJob() {
        backPressedToastJob?.cancel()
        backPressedToastJob = null
        backPressedToastShowing = false
        backPressedCallback?.isEnabled = true
    }

    private fun trackBottomNavigation(itemId: Int) {
        val trackingName = BottomPrintMapper.INSTANCE.fromMenuItemId(itemId)
        // Menu items without a tracking name, whether null or empty, are not tracked.
        if (trackingName != null && trackingName.isNotEmpty()) {
            lifecycleScope.launch {
                ContentTracker.trackBottomNavigation(trackingName, this@MainContentActivity)
            }
        }
    }

    /**
     * Replaces any pending check, then runs the account status check 3000 ms later. The Timer runs
     * on its own thread, so the check posts to the UI thread. onPause cancels it.
     */
    private fun startupCheck() {
        cancelStartupTimer()
        startupTimer = Timer()
        startupTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (!isFinishing) {
                    runAccountStatusCheck()
                }
            }
        }, 3000L)
    }

    private fun sendPageStatus(forceDefault: Boolean) {
        val viewModel: WebPageViewModel by viewModels()
        val currentUrl = viewModel.pageContext.value?.url
        val currentQueryString = viewModel.pageContext.value?.queryString
        // forceDefault sends false regardless of state, and a login state that is still null also
        // counts as false. Url and query string are null when no page context exists.
        val isLoggedIn = if (!forceDefault && viewModel.isLoggedIn.value != null) {
            viewModel.isLoggedIn.value!!
        } else {
            false
        }
        val message = JavascriptCalls.instance.buildPageStatusPayload(currentUrl, currentQueryString, isLoggedIn)
        webViewManager.getCurrentWebView(this)
            .loadUrl("javascript:window.navigator.webBridge.sendMessage('$message')")
    }

    private fun handleBookmarkAction() {
        val viewModel: WebPageViewModel by viewModels()
        val pageContext = viewModel.pageContext.value
        // The bookmark flag is true only when sharingEnabled is exactly true; null counts as
        // false.
        val isBookmarked = viewModel.sharingEnabled.value == true
        val message = JavascriptCalls.instance.buildBookmarkStatusPayload(pageContext?.documentId, pageContext?.collection, isBookmarked)
        webViewManager.getCurrentWebView(this)
            .loadUrl("javascript:window.navigator.webBridge.sendMessage('$message')")
    }

    private fun sendPriceMessage(
        formattedLocalizedPrice: String,
        productId: String,
        basePlanId: String,
        offerId: String,
        isTrial: Boolean,
        activity: MainContentActivity
    ) {
        val message = JavascriptCalls.instance.buildFormattedPricePayload(
            formattedLocalizedPrice, productId, basePlanId, offerId, isTrial
        )
        // WebView methods must run on the UI thread, so the billing callback that leads here wraps
        // this call in runOnUiThread.
        activity.webViewManager.getCurrentWebView(activity)
            .loadUrl("javascript:window.navigator.webBridge.sendMessage('$message')")
    }

    private fun sendPurchaseStatusMessage(
        isEligibleForFreePeriod: Boolean,
        productId: String,
        basePlanId: String,
        offerId: String,
        isLoginWall: Boolean,
        activity: MainContentActivity
    ) {
        val message = JavascriptCalls.instance.buildEligibleForOfferPayload(
            isEligibleForFreePeriod,
            productId,
            basePlanId,
            offerId,
            isLoginWall
        )
        // Like sendPriceMessage, reached through runOnUiThread from the billing callback.
        activity.webViewManager.getCurrentWebView(activity)
            .loadUrl("javascript:window.navigator.webBridge.sendMessage('$message')")
    }

    private fun handleAccountInfoAction() {
        val viewModel: WebPageViewModel by viewModels()
        val pageContext = viewModel.pageContext.value
        if (pageContext != null) {
            val currentUrl = pageContext.url
            val title = pageContext.socialMediaTitle
            // A (title, url) pair is recorded only for pages whose social media title is
            // non-empty; the url may be null.
            if (title.length > 0) {
                BannerNotifManager.INSTANCE.setTracker(Pair(title, currentUrl))
            }
        }
    }

    private fun setupNoConnectionLayout() {
        ActivityButtonBinder.INSTANCE.setupLayout(this)
        ActivityButtonBinder.INSTANCE.setupRetryButton(this)
        ActivityButtonBinder.INSTANCE.setupSettingsButton(this)
        // The progress bar is looked up in the content layout, so this needs setContentView to
        // have run.
        val progressBar = findViewById<ProgressBar>(2131296701)
        ColorUtils.INSTANCE.tintProgressBar(progressBar, 2130968820)
    }

    private fun handleShareAction() {
        val viewModel: WebPageViewModel by viewModels()
        var subDomain: String? = null
        val pageContext = viewModel.pageContext.value
        if (pageContext != null) {
            // Without a page context, ShareHelper receives null for the context, the sub-domain
            // and the url.
            subDomain = pageContext.subDomain
        }
        val shareData = ShareData()
        shareData.title = ShareHelper.buildTitle(pageContext, subDomain)
        shareData.url = ShareHelper.buildUrl(pageContext?.url)
        ShareHelper.share(shareData, this)
    }

    private fun setupBackPressedCallback() {
        // Registered with the activity as lifecycle owner, so it is only active while the activity
        // is started. Order: an open search bar is closed first, then the web view goes back, and
        // only when neither handles the press does the toast window begin.
        backPressedCallback = onBackPressedDispatcher.addCallback(this) {
            Log.d("MainContentActivity", "onBackPressedCallback")
            if (!isBackPressHandled() && !webViewManager.goBack(this@MainContentActivity)) {
                showBackPressedToast()
            }
        }
    }

    // A second back press within three seconds of the toast leaves the activity
    private fun showBackPressedToast() {
        // Repeated presses during the window do not restart the three-second timer.
        if (backPressedToastShowing) {
            return
        }
        backPressedToastJob?.cancel()
        ToastHelper.INSTANCE.showShortToast(this, 2131886631)
        backPressedToastShowing = true
        // With the callback disabled, the next back press goes to the dispatcher's default
        // behaviour instead of this callback.
        backPressedCallback?.isEnabled = false
        backPressedToastJob = lifecycleScope.launch {
            try {
                // After 3000 ms with no second press, back presses go through the web view again.
                // If the job is cancelled, cancelBackPressedToastJob resets the flags, so the
                // catch only logs.
                delay(3000L)
                backPressedToastShowing = false
                backPressedCallback?.isEnabled = true
            } catch (e: CancellationException) {
                Log.d("MainContentActivity", "backPressedToastJob cancelled")
            }
        }
    }

    private fun showPendingNotificationDialog() {
        val onboardingState = MainApplication.instance.onboardingState
        // The pending flag is cleared after the dialog is built, so the message is presented once.
        if (onboardingState.isDialogPending()) {
            val dialog = OnboardingDialog(this, onboardingState.message).create()
            DialogStyler.INSTANCE.styleDialog(dialog)
            onboardingState.setDialogPending(false)
        }
    }

    private fun showInitialDialogIfNeeded() {
        // The info dialog appears at most once per stored flag, and only when no web view is
        // available; the flag is set before the dialog is built.
        if (!webViewManager.isWebViewAvailable(this) && !PushPreferences.isInfoDialogShown()) {
            PushPreferences.setInfoDialogShown(true)
            showInfoDialog()
        }
    }

    private fun showFontSizeChangedMessage() {
        // The two names hold version codes: the stored dev version code and the app's current one.
        // Example: stored 0 gives no toast, while stored 120 with current 121 shows a toast with
        // both numbers. It runs on every navigation update.
        val prevFontSize = PushPreferences.getDevVersionCode()
        val currentFontSize = AppInfo.getVersionCode(MainApplication.instance)
        if (prevFontSize > 0 && prevFontSize != currentFontSize) {
            ToastHelper.INSTANCE.showShortToast(this, 2131886321, prevFontSize, currentFontSize)
        }
    }

    private fun cancelDelayedActionTimer() {
        delayedActionTimer?.cancel()
        delayedActionTimer = null
    }

    private fun showFontSizeDialog() {
        val transaction = supportFragmentManager.beginTransaction()
        // Any fragment already under this tag is removed in the same transaction, so at most one
        // dialog with this tag is added. DialogFragment.show commits the transaction, and the back
        // stack entry lets back close it.
        val fragment = supportFragmentManager.findFragmentByTag("FontSizeDialogFragment")
        if (fragment != null) {
            transaction.remove(fragment)
        }
        transaction.addToBackStack(null)
        FontSizeDialogFragment().show(transaction, "FontSizeDialogFragment")
    }

    private fun cancelFollowUpTask() {
        // cancel(true) may interrupt the background step if it is running; the field keeps the old
        // task.
        followUpTask?.cancel(true)
    }

    private fun runAccountStatusCheck() {
        // Callers include the startup Timer thread, so the dialog is posted to the UI thread.
        runOnUiThread { showAccountStatus(this@MainContentActivity) }
    }

    private fun cancelLoadingOverlayTimer() {
        loadingOverlayTimer?.cancel()
        loadingOverlayTimer = null
    }

    private fun showAccountStatus(activity: MainContentActivity) {
        val redirectUrl = UrlUtils.getAccountStatusUrl(activity)
        FeedbackDialogs.showAccountStatus(activity, redirectUrl)
    }

    private fun cancelBannerTask() {
        bannerTask?.cancel(true)
    }

    private fun showInfoDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(2131886469))
            .setMessage(getString(2131886468))
            .setCancelable(false)
            .setPositiveButton(2131886467) { dialog, which -> ignoreDialogClick(dialog, which) }
        val dialog = builder.create()
        DialogStyler.INSTANCE.styleDialog(dialog)
    }

    private fun cancelScrollRestoreTimer() {
        if (scrollRestoreTimer != null) {
            scrollRestoreTimer!!.cancel()
            scrollRestoreTimer = null
        }
    }

    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {
        // Do nothing and ignore the click
    }

    private fun cancelStartupTimer() {
        startupTimer?.cancel()
        startupTimer = null
    }

    private fun removeAccountObservers() {
        val viewModel: WebPageViewModel by viewModels()
        viewModel.accountId.removeObservers(this)
    }

    // Finishes onboarding unless it was completed before, when a deep link or a restored web view skips it
    private fun restoreAudioIfNeeded(currentUrl: String?, hasNewUrlLoaded: Boolean) {
        val hasNoReferrer = currentUrl != null && currentUrl.isNotEmpty()
                && !currentUrl.startsWith(UrlUtils.getHomeUrl())
        lifecycleScope.launch {
            val isOnboardingCompleted = MainApplication.instance.dataStoreManager.getBoolean(
                PreferenceKeys.onboardingCompleted, false, this@MainContentActivity
            )
            // Runs in a coroutine because the onboarding flag is read from the data store;
            // finishOnboarding(null, false) then applies no tags and tries the startup dialog.
            if (!isOnboardingCompleted && (hasNoReferrer || hasNewUrlLoaded)) {
                finishOnboarding(null, false)
            }
        }
    }

    /**
     * Has a side effect: when search is active it hides the search bar and returns true, so
     * callers treat the back press as consumed. Null search state counts as inactive.
     */
    private fun isBackPressHandled(): Boolean {
        val viewModel: WebPageViewModel by viewModels()
        val isSearchActive = if (viewModel.isSearchActive.value != null) {
            viewModel.isSearchActive.value!!
        } else {
            false
        }
        if (isSearchActive) {
            navigationCoordinator.hideSearchBar(this)
        }
        return isSearchActive
    }

    private fun scheduleAutoImageCleanup() {
        // Every 24 hours. KEEP leaves an existing schedule alone, so the call on each non-home
        // navigation does not reset it. Retries back off exponentially from 1,200,000 ms, which is
        // 20 minutes.
        val request = PeriodicWorkRequest.Builder(CleanupAutoImagesWorker::class.java, 24L, TimeUnit.HOURS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1200000L, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(MainApplication.instance)
            .enqueueUniquePeriodicWork("cleanup_auto_images_work", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun scheduleGlideCacheCleanup() {
        // Same pattern with a 7-day period and the same 20-minute starting backoff.
        val request = PeriodicWorkRequest.Builder(CleanupGlideCacheWorker::class.java, 7L, TimeUnit.DAYS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1200000L, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(MainApplication.instance)
            .enqueueUniquePeriodicWork("cleanup_glide_cache_work", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun releaseHandlers() {
        // Each handler is disposed before its reference is dropped.
        accountLinkHandler?.dispose()
        accountLinkHandler = null
        accountLinkHandlerRef?.dispose()
        accountLinkHandlerRef = null
        iapOffersHandler?.dispose()
        iapOffersDialogHandler?.dispose()
        iapOffersHandler = null
    }

    /**
     * Scheduled only while deleting outdated publications is switched on.
     */
    private fun scheduleOutdatedPublicationsDeletion() {
        lifecycleScope.launch {
            // Off by default; only a stored true enqueues the daily job, and KEEP stops repeated
            // calls from resetting it.
            val deleteOutdatedPublications = MainApplication.instance.dataStoreManager.getBoolean(
                PreferenceKeys.deleteOutdatedPublicationsEnabled, false, this@MainContentActivity
            )
            if (deleteOutdatedPublications) {
                val request = PeriodicWorkRequest.Builder(
                    DeleteOutdatedPublicationsWorker::class.java, 24L, TimeUnit.HOURS
                ).build()
                WorkManager.getInstance(MainApplication.instance).enqueueUniquePeriodicWork(
                    "delete_outdated_publications_work", ExistingPeriodicWorkPolicy.KEEP, request
                )
            }
        }
    }

    // Actions that don't depend on the current page pass; all others require the url of the
    // current web view to match the one the action was sent for
    private fun isUrlMatching(url: String?, action: MainAction, payload: Int): Boolean {
        // Bottom navigation and four payload values pass without a url check; one more payload
        // returns true inside the block. Everything else, search actions and height updates
        // included, needs the host and path of the url sent with the action to equal those of the
        // current web view's url.
        if (action != MainAction.SELECT_BOTTOM_NAVIGATION_ITEM && payload != 2131296323 && payload != 2131296324
            && payload != 2131296957 && payload != 2131296313
        ) {
            if (payload == 2131296319) {
                return true
            }
            val webView = webViewManager.getCurrentWebView(this)
            val prevUrl = UrlUtils.getHostAndPath(url)
            val curUrl = UrlUtils.getHostAndPath(webView.url)
            Log.d("MainContentActivity", "comparing $prevUrl with $curUrl")
            return prevUrl == curUrl
        }
        return true
    }

    // Deletes outdated audios at most once a day
    private fun scheduleOutdatedAudioCleanup() {
        lifecycleScope.launch {
            // The default of 0 means the cleanup always runs the first time.
            val now = System.currentTimeMillis()
            val nextCleanupTime = MainApplication.instance.dataStoreManager.getLong(
                PreferenceKeys.nextAudioCleanupTime, 0L, this@MainContentActivity
            )
            if (now > nextCleanupTime) {
                val request = OneTimeWorkRequest.Builder(DeleteOutdatedAudiosWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                val app = MainApplication.instance
                // Shares one unique work name with APPEND_OR_REPLACE, so this job is chained after
                // any unfinished work under that name instead of running alongside it.
                WorkManager.getInstance(app).enqueueUniqueWork(
                    "mutually_exclusive_audio_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request
                )
                // Next allowed run is 86,400,000 ms (24 hours) later. Example: a run at 5,000 ms
                // stores 86,405,000.
                app.dataStoreManager.putLong(
                    PreferenceKeys.nextAudioCleanupTime, now + 86400000L, this@MainContentActivity
                )
            }
        }
    }

    override fun onBannersRefreshed() {
        AudioPlaylistRepository.retryPendingDownloads()
    }

    override fun onWebViewInstanceReady(webViewInstance: WebViewInstance) {
        // The push sync is scheduled only when the cooldown allows and no periodic sync is already
        // scheduled.
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.PERIODIC_PUSH_API_SCHEDULING)) {
            if (!PushTagManager.isPeriodicSyncScheduled()) {
                PushTagManager.schedulePeriodicSync()
            }
        }
        if (webViewInstance.isTopLevel) {
            ContentTracker.trackTopLevelView()
        }
    }

    /**
     * Also used by BannerTask as the view passed to the banner manager, and by onCreate to resolve
     * the status bar color.
     */
    fun getWebViewContainer(): View? {
        return findViewById<View>(2131296347)
    }

    override fun onAudioSelected(audioId: String) {
        AudioUiHelper.stopAudioById(audioId, this)
    }

    override fun updateCurrentPosition(audioItem: AudioPositionData?) {
        AudioUiHelper.updateCurrentPosition(this, audioItem)
    }

    override fun retry() {
        webViewManager.reload(this)
    }

    override fun onPlaylistUpdated() {
        AudioUiHelper.requestPreparingState(this)
    }

    override fun applySearchResult(searchResult: String) {
        navigationCoordinator.showSearchResult(this, searchResult)
    }

    /**
     * Updates from a web view that is not active are dropped. Home and non-home handling run
     * before the search bar and coordinator are updated. Example: a deep link to "host/article"
     * reports that url first, so isDeepLinkChangedSafe returns false and non-home handling is
     * skipped once; the next page runs it.
     */
    override fun updateNavigation(contentUrl: String, webViewInstance: WebViewInstance, isBackNavigation: Boolean) {
        if (!webViewManager.isActive(this, webViewInstance)) {
            Log.d(
                "MainContentActivity",
                "updateNavigationFragments called from inactive webView $webViewInstance; ignoring"
            )
            return
        }
        cancelBackPressedToastJob()
        showFontSizeChangedMessage()
        // The pending deep link is consumed only in the non-home branch; reaching the home path
        // leaves it set.
        if (UrlUtils.getHostAndPath(contentUrl) == UrlUtils.getHomePath()) {
            handleHomePageActive()
        } else if (isDeepLinkChangedSafe(contentUrl)) {
            handleNonHomePageActive()
        }
        navigationCoordinator.hideSearchBar(this)
        navigationCoordinator.update(this, contentUrl, webViewInstance, isBackNavigation, edgeToEdgeHelper)
        webViewManager.onNavigationUpdated(this)
    }

    override fun decreaseFontSize() {
        val webViewList = webViewManager.getWebViews(this)
        // The toast appears only when the controller reports that the size changed, so at the
        // smallest size no toast is shown.
        if (FontSizeController.INSTANCE.decreaseFontSize(webViewList)) {
            ToastHelper.INSTANCE.showLongToast(this, 2131886342)
        }
    }

    override fun hideAudioBar() {
        AudioUiHelper.hideAudioBar(this)
    }

    /**
     * Opens the playlist sheet through showPlaylistSheet.
     */
    fun navigateBack() {
        showPlaylistSheet()
    }

    override fun setCurrentAudio(clientData: AudioClientData?) {
        AudioUiHelper.setCurrentAudio(this, clientData)
    }

    override fun prepareForCustomView() {
        // Captures where the current web view was scrolled and which instance it was, so
        // onCustomViewHidden can return there.
        savedScrollY = webViewManager.getCurrentWebView(this).scrollY
        savedWebViewInstance = webViewManager.getCurrentInstance(this)
    }

    override fun onWebViewReset() {
        ContentTracker.reset()
    }

    override fun shareContent(contentForSharing: Pair<*, *>) {
        // Dropped while the OPEN_OR_NAVIGATE_TO_UI cooldown is held.
        if (!CooldownTracker.INSTANCE.tryAcquire(CooldownType.OPEN_OR_NAVIGATE_TO_UI)) {
            return
        }
        val shareData = ShareData()
        // The pair holds title first and url second; each element must be a String or null, or the
        // cast throws.
        shareData.title = contentForSharing.first as String?
        shareData.url = contentForSharing.second as String?
        ShareHelper.share(shareData, this)
    }

    override fun registerClient() {
        AudioUiHelper.registerClient(this)
    }

    override fun onCustomViewShowing() {
        AudioUiHelper.hideBar(this)
    }

    override fun onNavigationReset() {
        navigationCoordinator.reset(this)
    }

    override fun openRedirect(redirectUrl: String) {
        webViewManager.loadUrl(this, redirectUrl)
    }

    override fun onPlaylistRefreshed() {
        AudioUiHelper.requestCurrentPosition(this)
    }

    override fun onRewind() {
        AudioUiHelper.rewind15Seconds(this)
    }

    override fun updatePlaybackSpeed(playbackSpeed: PlaybackSpeed?) {
        AudioUiHelper.updatePlaybackSpeed(this, playbackSpeed)
    }

    override fun onForward() {
        AudioUiHelper.forward30Seconds(this)
    }

    override fun onSheetDetached() {
        AudioUiHelper.resetBottomSheet(this)
    }

    override fun openPdf(pdfUrl: String) {
        // Dropped while the DOWNLOAD_PUBLICATION cooldown is held, which openDownload also uses.
        if (!CooldownTracker.INSTANCE.tryAcquire(CooldownType.DOWNLOAD_PUBLICATION)) {
            return
        }
        var url = pdfUrl
        val purchaseTokens = PurchaseRegistry.INSTANCE.getPurchases()
        // With purchases, their original order ids are joined by commas and appended as a
        // parameter that begins with '&'. Example: ids "o1" and "o2" append "&…=o1,o2". With none,
        // the url opens unchanged in an external app.
        if (purchaseTokens != null && !purchaseTokens.isEmpty()) {
            val builder = StringBuilder("&plenigoToken=")
            val size = purchaseTokens.size
            for (i in 0 until size) {
                builder.append(purchaseTokens[i].originalOrderId)
                if (i < purchaseTokens.size - 1) {
                    builder.append(",")
                }
            }
            url = url + builder
            Log.d("In_App_Purchase_Logging", "opening pdf url: $pdfUrl")
        }
        UrlHelper.openExternalUrl(url, this)
    }

    override fun onPrevious() {
        AudioUiHelper.skipToPrevious(this)
    }

    override fun startPurchase(iapRequest: InAppPurchaseRequest) {
        // Purchases started within the IN_APP_PURCHASE cooldown are ignored.
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.IN_APP_PURCHASE)) {
            startInAppPurchase(iapRequest)
        }
    }

    override fun handleAction(followUpAction: BannerAction) {
        // A new follow-up action replaces any running one and cancels the timed banner dismissal
        // before the new task starts on the thread pool.
        cancelFollowUpTask()
        cancelDelayedActionTimer()
        followUpTask = FollowUpTask(this, followUpAction)
        followUpTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun dismiss() {
        // Blocks banner display until resetBannerAnimation, then dismisses the current banner with
        // false.
        suppressAnimation = true
        BannerNotifManager.INSTANCE.dismissBanner(this, false)
    }

    override fun onOfflineLibraryClicked() {
        onBannerHidden()
    }

    override fun onWebViewUrlChanged(webViewInstance: WebViewInstance) {
        // Reacts only to the current instance and only while a url is pending; the url must match
        // exactly, query included.
        if (!StringUtils.isNullOrEmpty(pendingNavigationUrl) && webViewManager.getCurrentInstance(this) === webViewInstance) {
            val currentUrl = webViewManager.getCurrentWebView(this).url
            if (pendingNavigationUrl == currentUrl) {
                pendingNavigationUrl = null
                sendPageStatus(true)
            }
        }
    }

    override fun updatePlayState(playState: AudioPlaybackState) {
        AudioUiHelper.updatePlayState(this, playState)
    }

    override fun increaseFontSize() {
        val webViewList = webViewManager.getWebViews(this)
        if (FontSizeController.INSTANCE.increaseFontSize(webViewList)) {
            ToastHelper.INSTANCE.showLongToast(this, 2131886343)
        }
    }

    override fun onRatingSubmitted(rating: Int, comment: String) {
        // A rating of 0 re-runs the rating check and leaves the showing flag as it is; any other
        // rating clears the flag and passes the rating on.
        if (rating == 0) {
            lifecycleScope.launch {
                RatingPrompt.checkAndShowRating(this@MainContentActivity)
            }
            return
        }
        isShowingAppRatingDialog = false
        RatingPrompt.showRatingRequest(this, rating)
    }

    override fun prepareRetry() {
        // If onDestroy's cancel does not come first, the loading overlay appears 2000 ms after the
        // retry is prepared, posted from the Timer thread to the UI thread.
        cancelLoadingOverlayTimer()
        loadingOverlayTimer = Timer()
        loadingOverlayTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (!isFinishing) {
                    runOnUiThread { ActivityButtonBinder.INSTANCE.showLoadingOverlay(this@MainContentActivity) }
                }
            }
        }, 2000L)
    }

    /**
     * Billing callback; z1 is forwarded as the isTrial flag of the price payload.
     */
    override fun onPriceResult(formattedLocalizedPrice: String, productId: String, basePlanId: String, offerId: String, z1: Boolean) {
        if (!isFinishing) {
            runOnUiThread { sendPriceMessage(formattedLocalizedPrice, productId, basePlanId, offerId, z1, this@MainContentActivity) }
        }
    }

    override fun handleRedirect() {
        if (!isFinishing) {
            runAccountStatusCheck()
        }
    }

    override fun showBanner(animationType: AnimationType, refresh: Boolean, bannerId: String?) {
        // A newer request cancels the banner task still running and replaces it.
        if (!suppressAnimation) {
            cancelBannerTask()
            bannerTask = BannerTask(this, animationType, refresh, bannerId)
            bannerTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun openDisplaySettings() {
        ThemeDialog.INSTANCE.showThemeDialog(this)
    }

    override fun onNext() {
        AudioUiHelper.skipToNext(this)
    }

    override fun onRatingCancelled() {
        isShowingAppRatingDialog = false
        RatingPrompt.setNeverShowAgain(this)
    }

    override fun onPauseAudio() {
        AudioUiHelper.pauseAudio(this)
    }

    override fun onPlay() {
        AudioUiHelper.resumeAudio(this)
    }

    override fun showPlaylistSheet() {
        AudioUiHelper.showPlaylistSheet(this)
    }

    override fun onClose() {
        AudioUiHelper.resetBottomSheet(this)
    }

    fun playAudioRequest(audioRequest: AudioRequest) {
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.AUDIO)) {
            AudioUiHelper.startAudio(this, audioRequest, true)
        }
    }

    override fun onFragmentAction(action: MainAction, payload: Int, searchTerm: String?, url: String?) {
        Log.d("MainContentActivity", "received fragment result: $action | payload == $payload | url == $url")
        if (isUrlMatching(url, action, payload)) {
            Log.d("MainContentActivity", "Passed url check")
            when (action) {
                MainAction.SELECT_BOTTOM_NAVIGATION_ITEM -> {
                    trackBottomNavigation(payload)
                    val webViewInstance = AppNavRouter.INSTANCE.getWebViewForId(payload)
                    // The map lives in the companion, so the first-open check spans all activity
                    // instances in the process. Example: the first tap on an instance forces a
                    // reload, and later taps, even after recreation, just switch.
                    val isFirstOpen = !openedWebViewInstances.containsKey(webViewInstance)
                    openedWebViewInstances[webViewInstance] = true
                    webViewManager.switchTo(this, webViewInstance, forceReload = isFirstOpen)
                    return
                }
                MainAction.TAP_TOOL_BAR_ACTION -> {
                    handleToolbarAction(payload)
                    return
                }
                MainAction.SEARCH_BAR_ACTION_FIND_MATCHES,
                MainAction.SEARCH_BAR_ACTION_FIND_NEXT_MATCH,
                MainAction.SEARCH_BAR_ACTION_FIND_PREVIOUS_MATCH,
                MainAction.SEARCH_BAR_ACTION_CLEAR_MATCHES -> {
                    handleSearchBarAction(action, searchTerm)
                    return
                }
                MainAction.HANDLE_BOTTOM_UI_HEIGHT_PX -> {
                    // postValue lets the height arrive from any thread; observers get it on the
                    // main thread.
                    bottomUiHeight.postValue(payload)
                    return
                }
            }
        }
        // Reached when the url check fails or the action matches none of the branches above.
        Log.d("MainContentActivity", "url mismatch; discarding fragment action")
    }

    override fun onSeek(position: Int) {
        AudioUiHelper.seekToPosition(this, position)
    }

    override fun openRedirect(navigationUrl: UrlBuilder) {
        Log.d("In_App_Purchase_Logging", "performUrlRedirect: $navigationUrl")
        if (!isFinishing) {
            // Loads the redirect on the UI thread unless finishing. The 3-second account status
            // check is scheduled either way, and its timer checks isFinishing again.
            runOnUiThread { openNavigationUrl(this, navigationUrl) }
        }
        startupCheck()
    }

    override fun onNoConnectionShown() {
        // Clears the page to about:blank unless onboarding is still pending.
        if (!webViewManager.isOnboardingPending()) {
            webViewManager.getCurrentWebView(this).loadUrl("about:blank")
        }
    }

    override fun openFontSizeDialog() {
        showFontSizeDialog()
    }

    override fun onBundleKeyAction(bundleKey: String) {
        val app = MainApplication.instance
        // Only the audio-download-state key uses the AUDIO cooldown; every other key uses
        // OPEN_OR_NAVIGATE_TO_UI, and nothing happens while the chosen cooldown is held.
        val cooldownType =
            if (bundleKey == app.updateAudioDownloadStateExtraKey)
                CooldownType.AUDIO
            else
                CooldownType.OPEN_OR_NAVIGATE_TO_UI
        if (CooldownTracker.INSTANCE.tryAcquire(cooldownType)) {
            when (bundleKey) {
                app.updateAudioDownloadStateExtraKey, app.navigateToPlaylistExtraKey -> {
                    AudioUiHelper.showPlaylistSheet(this)
                }
                app.navigateToOfflineLibraryExtraKey -> {
                    onBannerHidden()
                }
                app.navigateToHomeExtraKey -> {
                    webViewManager.switchTo(this, WebViewInstance.TOP_LEVEL_WEB_VIEW_01)
                }
                app.navigateToFontSizeSettingsExtraKey -> {
                    showFontSizeDialog()
                }
                app.navigateToNightModeSettingsExtraKey -> {
                    ThemeDialog.INSTANCE.showThemeDialog(this)
                }
                app.navigateToPushSettingsExtraKey -> {
                    UrlHelper.openActivity(this, PushSettingsActivity::class.java)
                }
                app.navigateToNativeSettingsExtraKey -> {
                    UrlHelper.openActivity(this, NativeSettingsActivity::class.java)
                }
            }
        }
    }

    override fun onBannerHidden() {
        // Opens the offline library and passes a flag bundle only while onboarding is pending;
        // otherwise no bundle is sent.
        val bundle = if (webViewManager.isOnboardingPending()) {
            Bundle().apply {
                putBoolean("bundle_key_is_onboarding_pending", true)
            }
        } else {
            null
        }
        UrlHelper.openActivity(this, OfflineLibraryActivity::class.java, bundle)
    }

    override fun onCloseWebView() {
        ContentTracker.clear()
    }

    override fun onRatingDismissedLater() {
        isShowingAppRatingDialog = false
        RatingPrompt.scheduleShowLater(this)
    }

    override fun refreshPlayerView() {
        AudioUiHelper.refreshPlayerView(this)
    }

    override fun resetBannerAnimation() {
        // Clears the suppression before showShowBanner would check it, so the refresh without
        // animation actually runs.
        suppressAnimation = false
        showBanner(AnimationType.NO_ANIMATION, true, null)
    }

    override fun getUniqueId(): String {
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString()
        }
        return uniqueId!!
    }

    override fun onCustomViewHidden() {
        cancelScrollRestoreTimer()
        scrollRestoreTimer = Timer()
        // After 400 ms the saved offset is applied only if the saved instance is still active.
        // Offset and instance are cleared either way, so a stale offset is never applied to
        // another page; onPause cancels the timer.
        scrollRestoreTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (!isFinishing) {
                    runOnUiThread {
                        val savedInstance = savedWebViewInstance
                        if (savedInstance != null) {
                            if (webViewManager.isActive(this@MainContentActivity, savedInstance)) {
                                webViewManager.getCurrentWebView(this@MainContentActivity)
                                    .scrollTo(0, savedScrollY)
                            }
                        }
                        savedWebViewInstance = null
                        savedScrollY = 0
                    }
                }
            }
        }, 400L)
    }

    override fun onOfferEligibilityResult(isEligible: Boolean, productId: String, basePlanId: String, offerId: String, isLoginWall: Boolean) {
        if (!isFinishing) {
            // Billing callback that may arrive on another thread, so the page message is posted to
            // the UI thread.
            runOnUiThread {
                sendPurchaseStatusMessage(isEligible, productId, basePlanId, offerId, isLoginWall, this@MainContentActivity)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Handled in place rather than by recreation: layout, buttons and audio bar are refreshed,
        // and the banner is redrawn without animation.
        super.onConfigurationChanged(newConfig)
        webViewManager.refreshLayout(this)
        ActivityButtonBinder.INSTANCE.onConfigurationChanged(this)
        AudioUiHelper.updateBarPosition(this)
        AudioUiHelper.showAudioBar(this, false)
        showBanner(AnimationType.NO_ANIMATION, true, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first, so the back callback exists before any view or web view work.
        setupBackPressedCallback()
        val extras = intent?.extras
        Log.d("MainContentActivity", "onCreate: $this, $extras")
        navigationCoordinator.register(this)
        observeAccountId()
        observePageContext()
        // The layout is set before setupBottomMargins and setupNoConnectionLayout, which look up
        // its views.
        setContentView(2131492892)
        setupBottomMargins()
        setupNoConnectionLayout()
        // On recreation the saved state is read instead of the launching intent's extras, so the
        // intent's deep link is not applied again.
        val launchBundle = if (savedInstanceState == null) intent?.extras else savedInstanceState
        handleLaunchBundle(launchBundle)
        // Runs after handleLaunchBundle, so any pending deep link or instance is already set.
        webViewManager.init(this, savedInstanceState)
        showInitialDialogIfNeeded()
        registerPlaylistReceiver()
        ColorUtils.applyStatusBarStyle(this, MaterialColors.getColor(findViewById<View>(2131296347), 2130968901))
    }

    override fun onDestroy() {
        // Undoes onCreate's registrations and releases handlers, tasks and banner views before
        // super.onDestroy.
        unregisterPlaylistReceiver()
        navigationCoordinator.unregister(this)
        ratingHelper = null
        releaseHandlers()
        removeAccountObservers()
        AudioUiHelper.cancelAnimations(this)
        cancelBannerTask()
        cancelFollowUpTask()
        BannerNotifManager.INSTANCE.removeBanner(this)
        inAppMessageManager.clearListener()
        ActivityButtonBinder.INSTANCE.releaseLayout(this)
        ActivityButtonBinder.INSTANCE.releaseRetryButton(this)
        ActivityButtonBinder.INSTANCE.releaseSettingsButton(this)
        cancelLoadingOverlayTimer()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("MainContentActivity", "onNewIntent: $this, $intent")
        // onNewIntent does not replace getIntent(), so isLaunchedFromHistory keeps reading the
        // original launch intent.
        val deepLinkUrl = intent.getStringExtra(MainApplication.instance.contentUrlExtraKey)
        Log.d("MainContentActivity", "deep link found from onNewIntent: $deepLinkUrl")
        if (!StringUtils.isNullOrEmpty(deepLinkUrl)) {
            Log.d("MainContentActivity", "load deeplink url for existing activity: $deepLinkUrl")
            pendingDeepLinkUrl = deepLinkUrl
            cancelNotificationAndStoreUrl(deepLinkUrl!!, intent.extras)
            handleDeepLinkBundle(intent.extras)
            newIntentReceived = true
            // While a top-level toggle is pending, the link is only stored for later; otherwise it
            // opens at once in the lower-level web view, marked as a deep link.
            if (webViewManager.hasPendingTopLevelToggle()) {
                Log.d("MainContentActivity", "setting deep link as pending due to a pending top level toggle")
                webViewManager.setPendingDeepLink(deepLinkUrl)
                return
            }
            webViewManager.setDeepLinkLoading(true)
            webViewManager.switchTo(this, WebViewInstance.LOWER_LEVEL_WEB_VIEW, deepLinkUrl, fromDeepLink = true)
        }
    }

    override fun onPause() {
        // Pending timers are cancelled so none of them fires while the activity is in the
        // background.
        cancelScrollRestoreTimer()
        cancelStartupTimer()
        cancelDelayedActionTimer()
        webViewManager.pause(this)
        ContentTracker.pause()
        // Leaving during the double-back window stores an empty referrer.
        if (backPressedToastShowing) {
            ReferrerStore.storeReferrer("")
        }
        super.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Keys match those written in onSaveInstanceState; a missing key leaves the field's
        // current value.
        if (savedInstanceState.containsKey("firstResume")) {
            isFirstResume = savedInstanceState.getBoolean("firstResume")
        }
        if (savedInstanceState.containsKey("isCurrentlyShowingAppRatingDialog")) {
            isShowingAppRatingDialog = savedInstanceState.getBoolean("isCurrentlyShowingAppRatingDialog")
        }
        if (savedInstanceState.containsKey("uniqueIdBackup")) {
            uniqueId = savedInstanceState.getString("uniqueIdBackup")
        }
        if (savedInstanceState.containsKey("isNoConnectionLayoutVisible")
            && savedInstanceState.getBoolean("isNoConnectionLayoutVisible")
        ) {
            ActivityButtonBinder.INSTANCE.showNoConnectionLayout(-1, this)
        }
        webViewManager.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        webViewManager.refreshLayout(this)
        // A visible no-connection layout triggers a retry instead of resuming the web views; the
        // first resume after onCreate skips resume because init has just run.
        if (ActivityButtonBinder.INSTANCE.isNoConnectionLayoutVisible(this)) {
            ActivityButtonBinder.INSTANCE.retry(this)
        } else if (!isFirstResume) {
            webViewManager.resume(this, newIntentReceived)
        }
        refreshPlayerView()
        AudioPlaylistRepository.failInProgressDownloads()
        showBanner(AnimationType.NO_ANIMATION, true, null)
        // Both flags are reset only after they have been read above.
        isFirstResume = false
        newIntentReceived = false
        lifecycleScope.launch {
            val isOnboardingCompleted = MainApplication.instance.dataStoreManager.getBoolean(
                PreferenceKeys.onboardingCompleted, false, this@MainContentActivity
            )
            // The in-app message event fires only after onboarding has been completed.
            if (isOnboardingCompleted) {
                FirebaseInAppMessaging.getInstance().triggerEvent("showMainContentIAM")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the keys that onRestoreInstanceState reads back; the web view controller
        // adds its own state.
        outState.putBoolean("firstResume", isFirstResume)
        outState.putBoolean("isCurrentlyShowingAppRatingDialog", isShowingAppRatingDialog)
        outState.putString("uniqueIdBackup", uniqueId)
        outState.putBoolean("isNoConnectionLayoutVisible", ActivityButtonBinder.INSTANCE.isNoConnectionLayoutVisible(this))
        webViewManager.saveState(this, outState)
    }

    override fun onStart() {
        super.onStart()
        // Reconnects to the audio service if it is running; onStop unbinds again.
        AudioUiHelper.rebindIfRunning(this)
    }

    override fun onStop() {
        backPressedToastShowing = false
        AudioUiHelper.hideBar(this)
        AudioUiHelper.unbindAudioService(this)
        AudioUiHelper.cancelAutoHide(this)
        super.onStop()
    }

    /** The no-connection layout's "Settings" button: the system's settings. */
    override fun handleTopButton() {
        startActivity(Intent(Settings.ACTION_SETTINGS))
    }

    /** The no-connection layout's second button: this app's page in the system settings. */
    override fun handleBottomButton() {
        // Uri.fromParts("package", packageName, null) builds the package uri that this settings
        // action expects.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    override fun onRetryLinkClicked() {
        ActivityButtonBinder.INSTANCE.retry(this)
    }

    /** The troubleshooting link: the system's network settings. */
    override fun onTroubleshootingLinkClicked() {
        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    override fun onSearchBarClosed() {
        navigationCoordinator.onSearchBarClosed(this)
    }

    override fun setServiceMessenger(messenger: Messenger?) {
        AudioUiHelper.setServiceMessenger(this, messenger)
    }

    override fun getCurrentUrl(): String? {
        // Reads the url of whichever web view is current; null if it has none.
        return webViewManager.getCurrentWebView(this).url
    }

    override fun updateIsPreparing(preparingState: AudioPreparingState?) {
        AudioUiHelper.updateIsPreparing(this, preparingState)
    }

    override fun unregisterClient() {
        AudioUiHelper.unregisterClient(this)
    }

    override fun startDownloadUrls(urls: Pair<*, *>) {
        openDownload(urls.first as String?, urls.second as String?)
    }

    override fun loadIapOffers(iapOffersRequest: ProductOfferList) {
        // Created once and reused for every price request until onDestroy disposes it.
        if (iapOffersHandler == null) {
            iapOffersHandler = BillingLocalizedPricesHandler(this)
        }
        iapOffersHandler!!.requestPrices(iapOffersRequest)
    }

    override fun setConnected(isVisible: Boolean) {
        AudioUiHelper.setConnected(this, isVisible)
    }

    override fun onAudioRequested(audioRequest: AudioRequest) {
        if (!CooldownTracker.INSTANCE.tryAcquire(CooldownType.AUDIO)) {
            return
        }
        AudioUiHelper.startAudio(this, audioRequest, true)
    }

    override fun onCustomViewHiding() {
        AudioUiHelper.requestPlayState(this)
    }

    fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        AudioUiHelper.setPlaybackSpeed(this, playbackSpeed)
    }

    /** The player sheet's speed button: the speed after the one shown. */
    override fun onSpeedChanged(currentSpeed: Float) {
        // Needs an exact float match; a speed that matches no entry changes nothing.
        PlaybackSpeed.entries.firstOrNull { it.speed == currentSpeed }?.let { setPlaybackSpeed(it.next()) }
    }

    override fun onStopAudio() {
        AudioUiHelper.unbindAudioService(this)
    }

    override fun onPlaylistLoaded() {
        AudioUiHelper.requestPlayState(this)
    }

    /**
     * Showing the playlist resumes playback and hiding it pauses.
     */
    override fun onPlaylistShown() = onPlay()

    override fun onPlaylistHidden() = onPauseAudio()

    override fun onPendingChangesFlushed() {
        PlaylistSyncManager.sync()
    }

    override fun loadIapOfferDialog(iapOffersRequest: ProductOfferList) {
        if (iapOffersDialogHandler == null) {
            iapOffersDialogHandler = BillingOfferEligibilityHandler(this)
        }
        iapOffersDialogHandler!!.requestOffers(iapOffersRequest)
    }

    override fun finishOnboarding(deepLinkUrl: String?, savePendingInfo: Boolean) {
        val app = MainApplication.instance
        // Onboarding is marked completed first, whichever branch follows. Tags parsed from the
        // deep link, which may be null, are then applied.
        app.dataStoreManager.putBoolean(PreferenceKeys.onboardingCompleted, true, this)
        val tags = OnboardingTagParser.parseTags(deepLinkUrl)
        PushTagManager.applyTags(tags)
        // With savePendingInfo, the push permission dialog counter is reset and the rating dialog
        // is not shown.
        if (savePendingInfo) {
            app.dataStoreManager.putInt(PreferenceKeys.pushPermissionDialogCounter, 0, this)
            return
        }
        // ratingHelper is null after onDestroy, so a late coroutine shows nothing.
        lifecycleScope.launch {
            ratingHelper?.show()
        }
    }

    override fun openDownload(downloadUrl: String?, metaUrl: String?) {
        // Dropped while the DOWNLOAD_PUBLICATION cooldown is held. The two urls go to the worker
        // as input data under "download_url" and "meta_url".
        if (CooldownTracker.INSTANCE.tryAcquire(CooldownType.DOWNLOAD_PUBLICATION)) {
            val data = Data.Builder()
            data.putString("download_url", downloadUrl)
            data.putString("meta_url", metaUrl)
            val request = OneTimeWorkRequest.Builder(PublicationDownloadWorker::class.java)
                .setInputData(data.build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            // APPEND_OR_REPLACE queues each download behind unfinished ones under the same unique
            // name.
            WorkManager.getInstance(MainApplication.instance).enqueueUniqueWork(
                "publication_download_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request
            )
        }
    }

    /**
     * The duration is in seconds. Example: 5 schedules the dismissal after 5000 ms. A newer call,
     * a follow-up action or onPause cancels it.
     */
    override fun setBannerDuration(delaySeconds: Int) {
        cancelDelayedActionTimer()
        delayedActionTimer = Timer()
        delayedActionTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (!isFinishing) {
                    runOnUiThread { BannerNotifManager.INSTANCE.dismissBanner(this@MainContentActivity, true) }
                }
            }
        }, delaySeconds * 1000L)
    }

    /**
     * Companion state outlives every activity instance for the life of the process.
     */
    companion object {
        // Web view instances already opened from the bottom navigation; the first opening forces a reload
        private val openedWebViewInstances: MutableMap<WebViewInstance, Boolean> = LinkedHashMap()
    }

    /**
     * Clears all banner notifications on a background thread, then carries out the follow-up
     * action on the main thread. The displayer is held weakly so the task never keeps it alive; if
     * it has been collected, nothing happens.
     */
    private class FollowUpTask(
        displayer: BannerDisplayer,
        private val followUpAction: BannerAction
    ) : AsyncTask<Void, Void, Void>() {
        private val displayerRef = WeakReference(displayer)

        override fun doInBackground(vararg params: Void?): Void? {
            BannerNotifManager.INSTANCE.clearAll()
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if (displayerRef.get() != null) {
                // The offline-library action opens the library with no banner. The playlist action
                // shows the banner and then the sheet, and every other action only shows the
                // banner.
                if (followUpAction == BannerAction.NAVIGATE_TO_OFFLINE_LIBRARY) {
                    displayerRef.get()!!.onBannerHidden()
                    return
                }
                if (followUpAction == BannerAction.OPEN_PLAYLIST) {
                    displayerRef.get()!!.showBanner(AnimationType.DEFAULT_ANIMATION, true, null)
                    displayerRef.get()!!.showPlaylistSheet()
                    return
                }
                displayerRef.get()!!.showBanner(AnimationType.DEFAULT_ANIMATION, true, null)
            }
        }
    }

    /**
     * Redraws the banner from a background thread through a weak reference to the activity.
     * Exceptions and OutOfMemoryError are both logged and sent to Crashlytics instead of being
     * thrown.
     */
    private class BannerTask(
        activity: MainContentActivity,
        private val animationType: AnimationType,
        private val refresh: Boolean,
        private val bannerId: String?
    ) : AsyncTask<Void, Void, Void>() {
        private val activityRef = WeakReference(activity)

        override fun doInBackground(vararg params: Void?): Void? {
            val activity = activityRef.get()
            // A collected activity or a missing container skips the work.
            if (activity?.getWebViewContainer() != null) {
                try {
                    BannerNotifManager.INSTANCE.showBanner(activity.getWebViewContainer(), activity, animationType, refresh, bannerId)
                } catch (e: Exception) {
                    Log.e("MainContentActivity", "Error trying to refresh a Banner Notification: $e")
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: OutOfMemoryError) {
                    Log.e("MainContentActivity", "Error trying to refresh a Banner Notification: $e")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            return null
        }
    }
}
