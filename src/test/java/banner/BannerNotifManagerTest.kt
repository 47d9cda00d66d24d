/*
 * Tests how BannerNotifManager shows banners from Room. Each test stores banners in the cleared
 * database, and the manager puts the current one into a test screen's container. The tests then
 * click the banner's links and close button and check what the banner asks of the screen:
 * navigation, refresh, a download with the stored URLs, and hide durations.
 */
package banner

import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.database.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import notification.BannerNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The banners as BannerNotifManager binds them into a screen's banner container. The screen here
 * records what the banner asks of it; the app's screens (MediaHandlingActivity) are not built yet.
 */
@RunWith(RobolectricTestRunner::class)
class BannerNotifManagerTest {
    /**
     * A screen with a bare FrameLayout as the banner container. Only the callbacks the tests check
     * record anything in actions, in call order; the rest do nothing.
     */
    class Host : AppCompatActivity(), BannerDisplayer {
        val actions = mutableListOf<Any>()
        lateinit var container: FrameLayout
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            container = FrameLayout(this)
            setContentView(container)
        }
        override fun getUniqueId() = "host"
        override fun onBannersRefreshed() { actions += "refreshed" }
        override fun handleAction(action: BannerAction) { actions += action }
        override fun showBanner(animationType: AnimationType, force: Boolean, version: String?) {}
        override fun dismiss() {}
        override fun onBannerHidden() {}
        /**
         * Records the download as a list of its two strings, so it can be compared with the
         * banner's downloadUrl and metaUrl.
         */
        override fun openDownload(str: String, str2: String) { actions.add(listOf(str, str2)) }
        override fun setBannerDuration(duration: Int) { actions += duration }
        override fun showPlaylistSheet() {}
    }

    /**
     * Room refuses queries on the main thread by default, so database work runs on the IO
     * dispatcher while the test blocks.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private lateinit var host: Host

    @Before
    fun setUp() {
        // Each test starts with no stored banners.
        io { AppDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() }
        host = Robolectric.buildActivity(Host::class.java).setup().get()
    }

    /** Stores [banner] as the workers do and shows the current one as the screen's banner task does. */
    private fun show(banner: BannerNotification): View {
        io {
            BannerNotifManager.storeBanner(banner)
            // Forced and without animation, so the banner is visible as soon as the main looper
            // runs.
            BannerNotifManager.INSTANCE.showBanner(host.container, host, AnimationType.NO_ANIMATION, true, null)
        }
        // Runs the main-looper work that showBanner posted, before the view is inspected.
        ShadowLooper.idleMainLooper()
        // The last child of the container is the banner just shown.
        val view = host.container.getChildAt(host.container.childCount - 1)
        assertEquals(View.VISIBLE, view.visibility)
        return view
    }

    private fun clickLink(view: View, id: Int) {
        val text = view.findViewById<TextView>(id).text as Spanned
        // The text has exactly one clickable span, and clicking it runs the link's action.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(view)
    }

    private fun banner(type: String, autoHide: Boolean = false, duration: Int = 0) =
        BannerNotification("issue.html", type, autoHide, duration, "downloadUrl=https://h/issue.html#xOx#metaUrl=https://h/meta.json", 1)

    @Test
    fun downloadBannersShowTheLibraryLinkAndTheRetryLinkWithTheStoredUrls() {
        val successful = show(banner("type_download_successful"))
        clickLink(successful, R.id.banner_offline_link)
        // The library link hides the banner it sits in.
        assertEquals(View.GONE, successful.visibility)

        val failed = show(banner("type_download_failed"))
        // The container still holds a single banner after a second one is shown.
        assertEquals(1, host.container.childCount)
        clickLink(failed, R.id.banner_refresh_link)
        // The library link asks for navigation. The retry link asks for a refresh, then a download
        // with the two URLs parsed from the stored text.
        assertEquals(listOf(BannerAction.NAVIGATE_TO_OFFLINE_LIBRARY, BannerAction.REFRESH_BANNERS, listOf("https://h/issue.html", "https://h/meta.json")), host.actions)
    }

    @Test
    fun closeHidesTheBannerAndAutoHidingBannersGetTheirDurationOrFourSeconds() {
        val view = show(banner("type_download_successful", autoHide = true))
        view.findViewById<View>(R.id.banner_close).performClick()
        // The close button hides the banner.
        assertFalse(view.visibility == View.VISIBLE)
        show(banner("type_playlist_synchronized", autoHide = true, duration = 7))
        // The first banner's duration of 0 becomes 4 and is recorded when it is shown, before its
        // close asks for a refresh. The second banner keeps its duration of 7.
        assertEquals(listOf(4, BannerAction.REFRESH_BANNERS, 7), host.actions)
        assertTrue(host.container.childCount == 1)
    }
}
