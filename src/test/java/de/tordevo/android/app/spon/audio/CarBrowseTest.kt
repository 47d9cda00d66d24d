/*
 * Plays the car's part against the audio service. A local HTTP server on a free port serves two
 * clip pages and a cover image, the app's home URL points at it, and each test binds a
 * MediaBrowserCompat to a freshly created service. Tests browse the root and the current tab, then
 * send play, search and queue commands straight to the service's messenger. They wait until the
 * media notification and the session state agree on the playing headline. Two more tests check the
 * content URIs that item icons carry and the worker that trims the artwork folder once no service
 * runs.
 */
package de.tordevo.android.app.spon.audio

import de.tordevo.android.app.spon.awaitMain
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.Messenger
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.auto.RecentAudioStore
import app.util2.DateUtils
import com.sun.net.httpserver.HttpServer
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.auto.CleanupAutoImagesWorker
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/**
 * The head unit's part: a MediaBrowserCompat bound to the service browses the content server, which
 * runs on 127.0.0.1 behind the developer home-URL setting. Robolectric has no system media-session
 * service, so a MediaController's transport controls never reach the session; the session's
 * commands go to the service's handler as its callback posts them (codes 125-127).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeedMediaPlayerShadow::class])
class CarBrowseTest {
    private val app get() = MainApplication.instance
    /**
     * Port 0 asks for a free port; server.address.port gives the one bound, used for the home URL
     * and the cover URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val services = mutableListOf<ServiceController<AppAudioService>>()
    /**
     * Seconds since the epoch, the unit of publishDate and of the formatRelativeTimestamp call in
     * the first test.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()
    /**
     * Eleven headlines indexed by clip number minus one: c2 is "Streit über Zölle", c9 is "Meldung
     * 9".
     */
    private val headlines = listOf("Wahl in Berlin", "Streit über Zölle") + (3..11).map { "Meldung $it" }
    /**
     * A 4×4 JPEG, enough for the image download to yield a non-empty file.
     */
    private val cover = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    /**
     * The clip that has an image, none unless a test names one: the player loads a clip's cover at
     * 3000 pixels and puts it in the session's metadata three times, which Robolectric parcels int
     * by int (6 to 9 s a time on x86), so the player's thread falls behind a test that waits on it.
     */
    private var clipWithCover = 0

    /**
     * totalCount is the range's size. Each clip cN gets id cN, a URL registered with the shadow
     * player in setUp, and duration 300, which the listing shows as 5 Min.
     */
    private fun clips(range: IntRange) = JSONObject().put("totalCount", range.count()).put("clips", JSONArray(range.map {
        JSONObject().put("id", "c$it").put("hasAccess", true).put("audioUrl", "http://127.0.0.1:9/c$it.mp3")
            .put("headline", headlines[it - 1]).put("kicker", "Politik").put("publishDate", now).put("duration", 300)
            .apply { if (it == clipWithCover) put("imageUrl", "http://127.0.0.1:${server.address.port}/cover.jpg") }
    }))

    @Before
    fun setUp() {
        // Page 1 of current (page size 10) returns clips 1 to 8, and page 1 of tts (size 20)
        // returns 9 to 11; the first tab lists all eleven, so both pages end up in it. Any other
        // path gets a 404.
        server.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/auto/current/pagesize10/cursor1/" -> clips(1..8).toString().toByteArray()
                "/auto/tts/pagesize20/cursor1/" -> clips(9..11).toString().toByteArray()
                "/cover.jpg" -> cover
                else -> null
            }
            // -1 sends a 404 with no body; for a hit, the length goes out before the bytes are
            // written.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        // Requests the app makes to its home URL now reach this server.
        app.setDevHomeUrl("http://127.0.0.1:${server.address.port}/")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The player asks for each clip with a tracking query appended, so that exact string is
        // registered, ten minutes long, for all eleven clips.
        for (i in 1..11) {
            val url = "http://127.0.0.1:9/c$i.mp3?utm_source=CustomPlayer4"
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(600000, 0))
        }
    }

    @After
    fun tearDown() {
        // Destroys each service the test created, then frees the port.
        services.forEach { it.destroy() }
        server.stop(0)
    }

    /**
     * Holds the service the browser is bound to, so commands reach that same instance's handler.
     */
    private class Car(val service: AppAudioService, val browser: MediaBrowserCompat) {
        /** What the session's callback posts to the service's handler for a car command. */
        fun command(what: Int, data: Bundle) =
            Messenger(service.onBind(Intent(service, AppAudioService::class.java))).send(Message.obtain(null, what).also { it.data = data })
    }

    /** The car binds with the browser action and asks for the root with at most four root children. */
    private fun connect(): Car {
        // A new service for each connect, recorded for tearDown.
        val controller = Robolectric.buildService(AppAudioService::class.java).create().also { services += it }
        val component = ComponentName(app, AppAudioService::class.java)
        // The browse action makes onBind hand back the media-browser binder a head unit gets.
        val bind = Intent("android.media.browse.MediaBrowserService").setComponent(component)
        // Ties exactly this intent to the component and binder, so MediaBrowserCompat's bind
        // reaches the created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, controller.get().onBind(bind))
        var connected = false
        // Four is exactly what the root listing below fills: three tabs and the playlist.
        val hints = Bundle().apply { putInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", 4) }
        val browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, hints)
        // Connecting completes through callbacks, so the flag is polled.
        browser.connect()
        awaitMain { connected }
        return Car(controller.get(), browser)
    }

    /**
     * Subscribes, waits for the first load, then unsubscribes, so repeated calls don't pile up
     * subscriptions.
     */
    private fun Car.children(parentId: String): List<MediaItem> {
        var items: List<MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaItem>) { items = children }
        })
        awaitMain { items != null }
        browser.unsubscribe(parentId)
        return items!!
    }

    /**
     * Playback counts only when the notification's title is the headline and the session reports
     * STATE_PLAYING.
     */
    private fun awaitPlaying(car: Car, headline: String) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A controller on the browser's session token reads the session's playback state directly.
        val session = MediaControllerCompat(app, car.browser.sessionToken)
        awaitMain({ shadowOf(manager).getNotification(783742323)?.extras?.getString(Notification.EXTRA_TITLE) }) {
            shadowOf(manager).getNotification(783742323)?.extras?.getString(Notification.EXTRA_TITLE) == headline &&
                session.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
        }
    }

    @Test
    fun theRootListsTheTabsAndATabItsClipsWithDateKickerAndMinutes() {
        val car = connect()
        assertEquals("spiegel_android_auto_browse_root", car.browser.root)
        assertEquals(listOf("tab_01", "tab_02", "tab_03", "playlist"), car.children(car.browser.root).map { it.mediaId })
        val clips = car.children("tab_01")
        // Both server pages appear in one tab: c1 to c8 from current and c9 to c11 from tts, each
        // prefixed clip_.
        assertEquals((1..11).map { "clip_c$it" }, clips.map { it.mediaId })
        assertEquals(headlines[0], clips[0].description.title)
        // Relative date, kicker and minutes, joined by bullets; duration 300 gives 5 Min.
        assertEquals(DateUtils.INSTANCE.formatRelativeTimestamp(now) + " • Politik • 5 Min.", clips[0].description.subtitle)
    }

    @Test
    fun aBrowsedClipPlaysByItsMediaId() {
        val car = connect()
        // Loads the tab so the clips the commands name are known to the service.
        car.children("tab_01")
        // Command 125 plays by media id, given as audioId.
        car.command(125, Bundle().apply { putString("audioId", "clip_c9") })
        awaitPlaying(car, "Meldung 9")
    }

    @Test
    fun aVoiceQueryPlaysTheMatchingClipAndAnEmptyOneTheFirst() {
        val car = connect()
        car.children("tab_01")
        // the headline's umlauts are dropped from the query as from the headlines
        car.command(126, Bundle().apply { putString("searchQuery", "über Zölle") })
        awaitPlaying(car, "Streit über Zölle")
        // An empty query plays the tab's first clip, "Wahl in Berlin".
        car.command(126, Bundle().apply { putString("searchQuery", "") })
        awaitPlaying(car, "Wahl in Berlin")
    }

    @Test
    fun playedClipsQueueNewestFirstAtMostTenAndAQueueItemPlays() {
        val car = connect()
        car.children("tab_01")
        // Eleven plays in a row; only the last has to end up playing.
        for (i in 1..11) car.command(125, Bundle().apply { putString("audioId", "clip_c$i") })
        awaitPlaying(car, "Meldung 11")
        // the queue the service gives the session
        assertEquals((11 downTo 2).map { "clip_c$it" }, RecentAudioStore.INSTANCE.toQueue(app).map { it.description.mediaId })
        // Queue id 3 picks the fourth queue entry of c11, c10, c9, c8…, that is c8, which then
        // moves to the front.
        car.command(127, Bundle().apply { putLong("queueId", 3) })
        awaitPlaying(car, "Meldung 8")
        assertEquals("clip_c8", RecentAudioStore.INSTANCE.toQueue(app)[0].description.mediaId)
    }

    /** Read as the car does; closed through the JDK stream, as Robolectric's descriptor close needs java.io opened. */
    private fun read(uri: Uri) = FileInputStream(app.contentResolver.openFileDescriptor(uri, "r")!!.fileDescriptor).use { it.readBytes() }

    @Test
    fun itemsCarryContentIconsThatTheProviderOpens() {
        // Only clip 2 carries an imageUrl, so tab_01's item at index 1 has the cover and the slow
        // metadata work stays with that one clip.
        clipWithCover = 2
        val car = connect()
        val tab = car.children(car.browser.root)[0].description.iconUri!!
        assertEquals("content", tab.scheme)
        val placeholder = app.assets.open("images/auto_icon_current.png").use { it.readBytes() }
        // The tab icon is the bundled placeholder, byte for byte.
        assertArrayEquals(placeholder, read(tab))
        // a clip's image is downloaded from the content server and served from the artwork folder
        val image = car.children("tab_01")[1].description.iconUri!!
        // The file name doubles as the failure message.
        assertTrue(File(image.lastPathSegment!!).name, File(image.lastPathSegment!!).name.startsWith("cover_"))
        assertTrue(read(image).isNotEmpty())
    }

    @Test
    fun theCleanUpWaitsForTheServiceThenTrimsTheArtworkToThePlaceholders() {
        val folder = File(app.getExternalFilesDir(null), "android-auto").apply { mkdirs() }
        File(folder, "auto_icon_current.png").writeBytes(byteArrayOf(1))
        // setLength makes a 20000001-byte file without writing its content.
        RandomAccessFile(File(folder, "cover_1.jpg"), "rw").use { it.setLength(20000001) }
        val worker = TestListenableWorkerBuilder<CleanupAutoImagesWorker>(app).build()
        val service = Robolectric.buildService(AppAudioService::class.java).create()
        // While a service exists, the worker asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        service.destroy()
        // Once the service is destroyed, the worker succeeds and only the placeholder is left.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(listOf("auto_icon_current.png"), folder.list()!!.toList())
    }
}
