/*
 * Checks the large home-screen widget: placing and configuring it through WidgetHost, loading
 * feeds from a local FeedServer, rendering rows the way a launcher gets them from the widget's
 * RemoteViewsService, the tap intent, merging of chosen feeds, and display of cached items when
 * offline. LargeWidgetController is a static singleton, so it is released before and after every
 * test, and the work WidgetHost recorded is cleared afterwards. JobWorkRecorder is installed as a
 * shadow for the whole class.
 */
package de.tordevo.android.app.spon.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Environment
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import app.widget.FeedItem
import app.widget2.LargeWidgetController
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.widget.WidgetHost.FeedServer
import de.tordevo.android.app.spon.widget.WidgetHost.Item
import de.tordevo.android.app.spon.widget.WidgetHost.app
import de.tordevo.android.app.spon.widget.WidgetHost.await
import de.tordevo.android.app.spon.widget.WidgetHost.view
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetRemoteViewsService
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobWorkRecorder::class])
class LargeWidgetTest {
    @Before
    fun setUp() {
        // the controller is a static singleton: one left from an earlier test would hold that test's app
        LargeWidgetController.release()
        // Marks external storage as mounted, as the shadowed environment does not report that by
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun release() {
        LargeWidgetController.release()
        WidgetHost.work.clear()
    }

    /** The list rows as the launcher gets them from the widget's RemoteViewsService. */
    private fun rows(id: Int): List<View> {
        // The widget id in the intent selects which widget's items the factory serves.
        val intent = Intent(app, LargeWidgetRemoteViewsService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val factory = Robolectric.buildService(LargeWidgetRemoteViewsService::class.java, intent).create().get().onGetViewFactory(intent)
        // The launcher calls onDataSetChanged before count and getViewAt, so the items are loaded
        // first here too.
        factory.onDataSetChanged()
        // the launcher marks each row as a child of its collection (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        val asRow = RemoteViews::class.java.getMethod("addFlags", Int::class.java)
        // Each row's RemoteViews is applied into a throwaway FrameLayout parent to get a real
        // view.
        return (0 until factory.count).map { factory.getViewAt(it).apply { asRow.invoke(this, 2) }.apply(app, FrameLayout(app)) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * False both before the widget has any views and while its views lack the list.
     */
    private fun showsList(id: Int) = view(id)?.findViewById<View>(R.id.widget_list) != null

    /** Places a large widget and configures it; [selected] feeds instead of all, [maxItems] rows. */
    private fun placeConfigured(selected: String? = null, maxItems: String? = null): Int {
        val id = WidgetHost.place(LargeWidgetProvider::class.java, 7)
        // The all-feeds box is unchecked before a source is picked, so the single choice takes
        // effect.
        WidgetHost.configure(id) { screen ->
            @Suppress("DEPRECATION")
            if (selected != null) {
                (screen.findPreference("widget_config_all_feeds") as CheckBoxPreference).isChecked = false
                (screen.findPreference("widget_config_feed_source") as ListPreference).value = selected
            }
            @Suppress("DEPRECATION")
            if (maxItems != null) (screen.findPreference("widget_config_max_items") as ListPreference).value = maxItems
        }
        return id
    }

    @Test
    fun placingTheWidgetShowsTheFeedAndARowOpensItsArticle() {
        // The newer item, a2 at 5, comes first; its title is split at ": " into the small and
        // large texts.
        FeedServer(mapOf("feeds/all.xml" to listOf(Item("a1", "Politik: Older story", 90), Item("a2", "Wirtschaft: Newest story", 5)))).use { server ->
            app.setDevHomeUrl(server.url)
            val id = placeConfigured()
            await { showsList(id) }
            val rows = rows(id)
            assertEquals(2, rows.size)
            val row = rows[0]
            assertEquals("Wirtschaft", row.text(R.id.itemTextSmall))
            assertEquals("Newest story", row.text(R.id.itemTextLarge))
            assertEquals("5 min. ago • All", row.text(R.id.itemTextDetail))
            assertNotNull("placeholder image", row.findViewById<android.widget.ImageView>(R.id.itemImage).drawable)

            // a tap: the launcher fills the row's intent into the list's template
            val template = view(id)!!.findViewById<ListView>(R.id.widget_list).tag as PendingIntent
            val fillInKey = Class.forName("com.android.internal.R\$id").getField("fillInIntent").getInt(null)
            val response = row.findViewById<View>(R.id.item).getTag(fillInKey)
            val fillIn = response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent
            // Sending with the fill-in intent merges it into the template, as the launcher does on
            // a tap.
            template.send(app, 0, fillIn)
            val started = shadowOf(app).nextStartedActivity
            assertEquals("de.tordevo.android.app.spon.activities.MainContentActivity", started.component!!.className)
            // The article URL carries the widget referrer parameter.
            assertEquals(server.article("a2") + "?sara_ref=re-in-app-wi", started.getStringExtra(app.contentUrlExtraKey))
        }
    }

    @Test
    fun chosenFeedsAreMergedWithoutDuplicatesOrNonLinksNewestFirstAndCut() {
        // Eight headlines at 10 to 80 plus an item whose link is not a URL, which is dropped.
        val headlines = (1..8).map { Item("h$it", "Headline $it", it * 10) } + Item("x", "No link", 1, link = "not a link")
        // h1 repeats an id from the headlines; the headlines' "Headline 1" is the one that shows,
        // even though the duplicate is newer.
        val politics = listOf(Item("h1", "Duplicate", 0), Item("p1", "Politics 1", 15), Item("p2", "Politics 2", 200), Item("p3", "Politics 3", 300))
        FeedServer(mapOf("feeds/headlines.xml" to headlines, "feeds/politics.xml" to politics)).use { server ->
            app.setDevHomeUrl(server.url)
            // Two feeds joined by the separator token, with ten rows at most.
            val id = placeConfigured(selected = "schlagzeilenOV=I=XseparatorX=I=VOpolitik", maxItems = "10")
            await { showsList(id) }
            val rows = rows(id)
            // Sorted by the third Item value: H1 10, P1 15, H2 to H8 20 to 80, P2 200 make ten
            // rows, so P3 at 300 is cut.
            assertEquals(listOf("Headline 1", "Politics 1", "Headline 2", "Headline 3", "Headline 4", "Headline 5", "Headline 6", "Headline 7", "Headline 8", "Politics 2"),
                rows.map { it.text(R.id.itemTextLarge) })
            // The detail line names the feed a row came from.
            assertEquals("15 min. ago • Politics", rows[1].text(R.id.itemTextDetail))
        }
    }

    @Test
    fun feedItemsWithOneIdAreOneEntryInAHashSet() {
        fun item(rank: Int, label: String) = FeedItem().apply { setItemId("h1"); setRank(rank); setSourceLabel(label) }
        // Equal ids make one entry even with different rank and label, which is what drops the
        // duplicate h1 when feeds are merged.
        assertEquals(1, hashSetOf(item(1, "Headline 1"), item(2, "Duplicate")).size)
    }

    @Test
    fun offlineTheWidgetShowsTheCachedItemsOfTheChosenFeed() {
        // Not in a use block, because the test closes the server itself halfway through.
        val server = FeedServer(mapOf("feeds/politics.xml" to listOf(Item("p1", "Politik: Cached story", 30))))
        app.setDevHomeUrl(server.url)
        val id = placeConfigured(selected = "politik")
        await { showsList(id) && rows(id).size == 1 }
        // the feed server goes away and the app's process with the controller ends
        server.close()
        // Releasing the controller stands for the app's process ending, so the next getInstance
        // builds a new one.
        LargeWidgetController.release()
        app.sendBroadcast(Intent(app, LargeWidgetProvider::class.java).setAction("ACTION_LOAD_DATA_FORCE"))
        // With the server gone, the forced load can only fill the items from the cache.
        await { LargeWidgetController.getInstance(app).let { !it.isBusy && it.itemsCopy.isNotEmpty() } }
        assertEquals(listOf("Cached story"), rows(id).map { it.text(R.id.itemTextLarge) })
        assertNotNull(view(id)!!.findViewById<View>(R.id.widget_list))
    }
}
