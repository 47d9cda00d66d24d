/*
 * Shows a downloaded publication, stored as a local HTML file, in a WebView and keeps the reader's
 * place in it. onCreate wires the height and inset observers, a one-shot layout listener that
 * publishes the root height, and a back callback that walks WebView history first. It then loads
 * the file URL built from the intent extras and, if the extras carry a scroll offset, schedules a
 * delayed scroll to it. onPause cancels any pending scroll and saves the page anchor and scroll
 * offset in a background coroutine. publicationId links URL building, saved instance state and
 * that persistence step.
 */
package de.tordevo.android.app.spon.offline_library.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.lifecycle.MutableLiveData
import app.ui.MediaHandlingActivity
import com.google.android.material.color.MaterialColors
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.webview.MainContentWebView
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import app.util.CombinedMarginHelper
import offline.PublicationDownloader
import app.offline.OfflineWebViewClient
import app.analytics.SettingsKeyRegistry
import app.util2.DarkModeDetector
import app.util2.StringUtils

class OfflinePublicationReaderActivity : MediaHandlingActivity() {

    /**
     * Offset read from the intent extras; it is reset to 0 once applied, so the restore runs at
     * most once per load.
     */
    private var scrollPosition = 0
    private var webView: MainContentWebView? = null
    /**
     * Pending one-shot scroll-restore timer; cancelTimer2 cancels and clears it.
     */
    private var timer2: Timer? = null
    /**
     * Kept so getBackCallback can return it; its handler disables it before passing the back press
     * on.
     */
    private var backCallback2: OnBackPressedCallback? = null
    /**
     * Set only from intent extras (when not launched from history) or from saved state; while
     * null, saveReadingPosition stores nothing.
     */
    private var publicationId: String? = null

    private val pageHelper = CombinedMarginHelper()
    /**
     * Root view heights fed to pageHelper for the fab; lastHeight starts at -1 so the first real
     * height (always >= 0) is always posted.
     */
    private val heightState = MutableLiveData<Int?>()
    private var lastHeight = -1

    /* -------------------------------------------------------
     * Lifecycle
     * ------------------------------------------------------- */

    override fun getLayoutResId(): Int =
        R.layout.offline_issue_page

    /**
     * Returns null until registerBackCallback has run in onCreate.
     */
    override fun getBackCallback(): OnBackPressedCallback? =
        backCallback2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpObservers()
        registerLayoutListener()
        registerBackCallback()
        // Must run before the dark-mode call, which uses webView!! and would throw if webView were
        // still null.
        setUpWebView(savedInstanceState)
        DarkModeDetector.applyDarkMode(webView!!, MainApplication.instance)
    }

    override fun onPause() {
        super.onPause()
        // Cancelling first keeps a pending restore from scrolling the page after the position has
        // been read for saving.
        cancelTimer2()
        saveReadingPosition()
    }

    override fun onBannerHidden() = finish()

    /* -------------------------------------------------------
     * Configuration Change
     * ------------------------------------------------------- */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The layout listener removes itself after one callback, so it is registered again to
        // measure the root after rotation or resize.
        registerLayoutListener()
    }

    /* -------------------------------------------------------
     * WebView Setup
     * ------------------------------------------------------- */

    private fun setUpWebView(savedInstanceState: Bundle?) {

        webView = findViewById<MainContentWebView>(R.id.publicationContentView).also { view ->

            view.setBackgroundColor(MaterialColors.getColor(view, R.attr.contentViewBackgroundColor))

            // A bridge event whose first value equals the offline-library key closes this reader.
            view.androidBridgeLiveData.events().observe(this) { page ->
                if (page.first == MainApplication.instance.navigateToOfflineLibraryExtraKey) {
                    onBannerHidden()
                }
            }

            view.webViewClient = OfflineWebViewClient()
            view.webChromeClient = WebChromeClient()

            // On recreation nothing is loaded here; onRestoreInstanceState restores the WebView
            // history instead, and no scroll restore is scheduled.
            if (savedInstanceState == null) {
                val url = getPublicationUrl()
                Log.d("offline_publication_tag", "load offline url: $url")

                view.loadUrl(url)
                startScrollRestoreIfNeeded()
            }
        }
    }

    private fun getPublicationUrl(): String {
        val intent = intent
        val bundle = intent.extras
        val keys = MainApplication.instance
        val pubId = keys.offlinePublicationIdExtraKey
        val pageHash = keys.offlinePublicationLastReadPageHashExtraKey
        val scrollY = keys.offlinePublicationLastReadingYPosExtraKey

        // With no extras, no id, or a launch from recents, the result is about:blank and
        // publicationId stays null.
        if (bundle != null && bundle.containsKey(pubId) && !isLaunchedFromHistory()) {
            publicationId = bundle.getSerializable(pubId) as String

            val pageHashName = bundle.getString(pageHash)
            scrollPosition = bundle.getInt(scrollY)

            val fileId = getExternalFilesDir(null).toString() +
                    "/offline_publications/" + publicationId + "/publication.html"
            val pageFile = if (StringUtils.isNullOrEmpty(pageHashName)) "" else "#$pageHashName"
            val filePath = ("file://" + fileId + pageFile)
            return filePath
        }
        return "about:blank"
    }

    /* -------------------------------------------------------
     * Back Handling
     * ------------------------------------------------------- */

    private fun registerBackCallback() {
        // Goes back in WebView history while possible; otherwise it disables itself and dispatches
        // again so the next callback or the default handling runs. It is not re-enabled
        // afterwards.
        backCallback2 = onBackPressedDispatcher.addCallback(this) {
            webView?.let { wv ->
                if (wv.canGoBack()) {
                    wv.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            } ?: run {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /* -------------------------------------------------------
     * Observers
     * ------------------------------------------------------- */

    private fun setUpObservers() {
        pageHelper.addSource(heightState, R.id.fab, this)
        pageHelper.addSource(uiHelper.bottomInsetsLiveData, R.id.fab, this)
        uiHelper.applyContentInsets(this)
    }

    /* -------------------------------------------------------
     * Layout Listener (Offset Update)
     * ------------------------------------------------------- */

    private fun registerLayoutListener() {
        val root = findViewById<View>(R.id.activity_root)
        root?.viewTreeObserver?.addOnGlobalLayoutListener(
            LayoutListener(root, this)
        )
    }

    private class LayoutListener(
        private val view: View,
        private val activity: OfflinePublicationReaderActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Removed first, so each registration measures exactly one layout pass.
            view.viewTreeObserver?.removeOnGlobalLayoutListener(this)

            val height = view.height
            // Only posts changed heights, so observers are not fed repeated values.
            if (height != activity.lastHeight) {
                activity.lastHeight = height
                activity.heightState.value = height
            }
        }
    }

    /* -------------------------------------------------------
     * Scroll Restore / Reading Position
     * ------------------------------------------------------- */

    private fun saveReadingPosition() {
        val wv = webView ?: return
        val url = wv.url
        val scrollY = wv.scrollY
        val pubId = publicationId

        // Only URLs with an anchor are stored; for ".../publication.html#p3", split("#")[1] yields
        // "p3".
        if (url == null || url.isEmpty() || !url.contains("#")) return
        if (pubId.isNullOrEmpty()) return

        val pageHash = url.split("#")[1]
        if (pageHash.isEmpty()) return

        // url, scrollY and the id check are read on the main thread before launching, so the
        // coroutine does not touch the WebView; the setting defaults to true when unset.
        MainApplication.instance.getApplicationScope().launch {
            if (!MainApplication.instance.dataStoreManager.getBoolean(
                    SettingsKeyRegistry.readingPositionKey,
                    true,
                    MainApplication.instance
                )
            ) return@launch

            // A failed save is logged and swallowed, so pausing never crashes the reader.
            try {
                Log.d("OfflinePublication", "saving last reading position: $publicationId, $pageHash | $scrollY")
                PublicationDownloader.updateIssueState(publicationId!!, pageHash, scrollY)
            } catch (e: Exception) {
                Log.e("OfflinePublication", "Exception when trying to save last reading position: $e")
            }
        }
    }

    private fun startScrollRestoreIfNeeded() {
        // An offset of 0 or less means there is nothing to restore.
        if (scrollPosition > 0) {
            scheduleScrollRestore()
        }
    }

    private fun scheduleScrollRestore() {
        cancelTimer2()
        timer2 = Timer().apply {
            // Fires once after a fixed 500 ms on the Timer's own thread, so the scroll must be
            // posted to the UI thread.
            schedule(object : TimerTask() {
                override fun run() {
                    if (!isFinishing) {
                        scrollWebViewOnUiThread()
                    }
                }
            }, 500)
        }
    }

    private fun scrollWebViewOnUiThread() {
        runOnUiThread {
            // Zeroing after the scroll makes the saved offset apply only once.
            webView!!.scrollTo(0, scrollPosition)
            scrollPosition = 0
        }
    }

    private fun cancelTimer2() {
        timer2?.cancel()
        timer2 = null
    }

    /* -------------------------------------------------------
     * State Save/Restore
     * ------------------------------------------------------- */

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView?.restoreState(savedInstanceState)
        // Key must match the one written in onSaveInstanceState.
        if (savedInstanceState.containsKey("publicationId")) {
            publicationId = savedInstanceState.getString("publicationId")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history so restoreState can bring back the page without setUpWebView
        // calling loadUrl again.
        webView?.saveState(outState)
        outState.putString("publicationId", publicationId)
    }

    /* -------------------------------------------------------
     * Intent Flags
     * ------------------------------------------------------- */

    private fun isLaunchedFromHistory(): Boolean {
        // Set when the activity is relaunched from recents; the intent extras are then ignored by
        // getPublicationUrl.
        return (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
    }

    companion object
}
