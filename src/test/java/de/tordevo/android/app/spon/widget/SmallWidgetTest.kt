/*
 * Robolectric tests that run the small ticker widget end to end. A local FeedServer serves the RSS
 * items, and WidgetHost places the widget and runs the configuration screen. WidgetHost.await then
 * runs queued jobs and the main looper until the flipper shows the items. Tests share
 * WidgetHost.work and the service's static controller, so tearDown stops the controller, runs the
 * jobs this enqueues, and then empties the queue.
 */
package de.tordevo.android.app.spon.widget

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.preference.ListPreference
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import app.session.PushPreferences
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.widget.WidgetHost.FeedServer
import de.tordevo.android.app.spon.widget.WidgetHost.Item
import de.tordevo.android.app.spon.widget.WidgetHost.app
import de.tordevo.android.app.spon.widget.WidgetHost.await
import de.tordevo.android.app.spon.widget.WidgetHost.view
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobWorkRecorder::class])
class SmallWidgetTest {
    @After
    fun tearDown() {
        // the service keeps its controller in a static field: end it as the provider does
        app.sendBroadcast(android.content.Intent(app, SmallWidgetProvider::class.java).setAction("ACTION_TEAR_DOWN"))
        // Runs the work the tear-down broadcast enqueues; clearing afterwards drops whatever is
        // left, since the queue lives in an object shared by all tests.
        WidgetHost.runJobs()
        WidgetHost.work.clear()
    }

    /**
     * Null while the launcher holds no view for the id, which lets await poll before the first
     * update arrives.
     */
    private fun flipper(id: Int) = view(id)?.findViewById<ViewFlipper>(R.id.widget_flipper)

    /**
     * Reads the headline text of each flipper child in display order; throws if the widget has no
     * view.
     */
    private fun headlines(id: Int) = flipper(id)!!.let { f -> (0 until f.childCount).map { f.getChildAt(it).findViewById<TextView>(R.id.widget_ticker_headline).text.toString() } }

    /** Places a ticker, configured with a flip interval of 3 s, and waits for the feed's headlines. */
    private fun placeTicker(server: FeedServer): Int {
        // The server's URL is set before place sends its enable and update broadcasts.
        app.setDevHomeUrl(server.url)
        // The 3 here is the widget id; the 3-second interval comes from the configuration below.
        val id = WidgetHost.place(SmallWidgetProvider::class.java, 3)
        // configure creates the screen, applies the lambda, then pauses, stops and destroys it.
        WidgetHost.configure(id) { screen ->
            @Suppress("DEPRECATION")
            (screen.findPreference("widget_config_scroll_interval") as ListPreference).value = "3000"
        }
        // The feed has two items, so two children mean all of them arrived; await fails after 10
        // s.
        await { flipper(id)?.childCount == 2 }
        return id
    }

    @Test
    fun placingTheTickerShowsTheHeadlinesAndATapOpensTheArticle() {
        FeedServer(mapOf("feeds/all.xml" to listOf(Item("s1", "Sport: Second", 20), Item("s2", "Kultur: First", 2)))).use { server ->
            val id = placeTicker(server)
            // The 2-minute-old item is expected first although the feed lists it second, and the
            // label before ": " is dropped.
            assertEquals(listOf("First", "Second"), headlines(id))
            // The list value "3000" arrives as a flip interval of 3000 ms.
            assertEquals(3000, flipper(id)!!.flipInterval)
            assertEquals(View.INVISIBLE, view(id)!!.findViewById<View>(R.id.empty_view).visibility)
            flipper(id)!!.getChildAt(0).findViewById<View>(R.id.widget_ticker_item).performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals("de.tordevo.android.app.spon.activities.MainContentActivity", started.component!!.className)
            // The expected URL is the server's article link for s2 with the query suffix appended.
            assertEquals(server.article("s2") + "?sara_ref=re-in-app-wi", started.getStringExtra(app.contentUrlExtraKey))
        }
    }

    @Test
    fun switchingToNightReThemesTheTickerWhenTheThemeFollowsTheSystem() {
        FeedServer(mapOf("feeds/all.xml" to listOf(Item("s1", "Sport: Second", 20), Item("s2", "Kultur: First", 2)))).use { server ->
            val id = placeTicker(server)
            // Looks the view up again on each call, because an update can give the launcher a new
            // view.
            fun background() = view(id)!!.findViewById<ImageView>(R.id.widget_background).colorFilter
            assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), background())
            PushPreferences.setDarkModeSetting("dark_mode_system")
            // Both steps are needed here: the setting makes the theme follow the system, and the
            // qualifier switches the system to night.
            RuntimeEnvironment.setQualifiers("+night")
            // as the app does on a configuration change and its theme dialog on a new choice
            SmallWidgetProvider.updateWidgets(app)
            // Waits for any change from the white day tint, then checks the exact night value.
            await { background() != PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP) }
            assertEquals(PorterDuffColorFilter(Color.parseColor("#1F1F1F"), PorterDuff.Mode.SRC_ATOP), background())
            assertEquals(View.VISIBLE, view(id)!!.findViewById<View>(R.id.widget_ticker_arrow).visibility)
        }
    }
}
