/*
 * Drives the audio service end to end under Robolectric. A page's clip is started through the web
 * view's bridge, and the service is created by hand and bound in place of the system. The test
 * then checks the mini bar, the full player sheet, the media notification and its controls, and
 * the offline library screens while the clip plays. The shadow player below keeps playback speed
 * so the speed button has something to change. Connectivity is faked as online, and the clip URL
 * is registered with the shadow player as ten minutes long.
 */
package de.tordevo.android.app.spon.audio

import de.tordevo.android.app.spon.awaitMain
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.drawable.AnimationDrawable
import android.view.MotionEvent
import android.widget.ImageView
import android.view.View
import de.tordevo.android.app.spon.mainscreen.bridge
import de.tordevo.android.app.spon.mainscreen.current
import de.tordevo.android.app.spon.mainscreen.navigate
import de.tordevo.android.app.spon.mainscreen.prepareMainScreen
import androidx.recyclerview.widget.RecyclerView
import de.tordevo.android.app.spon.offline_library.storedIssue
import de.tordevo.android.app.spon.database.AppDatabase
import de.tordevo.android.app.spon.offline_library.ui.OfflineLibraryActivity
import de.tordevo.android.app.spon.offline_library.ui.OfflinePublicationReaderActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.activities.MainContentActivity
import de.tordevo.android.app.spon.audio.ui.AudioBottomSheetDialog
import java.util.concurrent.TimeUnit
import de.tordevo.android.app.spon.application.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** Robolectric's player without the native speed parameters; this one keeps them as the platform does. */
@Implements(MediaPlayer::class)
class SpeedMediaPlayerShadow : ShadowMediaPlayer() {
    /**
     * Starts at normal speed, so one step of the speed button must land on the 1.25 icon checked
     * below.
     */
    private var params = PlaybackParams().setSpeed(1.0f)

    /**
     * Returns whatever was last set, so the player reads back the speed it took.
     */
    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeedMediaPlayerShadow::class])
class AudioServiceTest {
    private val app get() = MainApplication.instance

    /**
     * Registered with the shadow player in setUp; the bridge hands this URL to the service.
     */
    private val clipUrl = "http://127.0.0.1:9/clip.mp3"

    @Before
    fun setUp() {
        prepareMainScreen()
        // The active network is reported with internet capability, as on an online device.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        // the device's audio output: Robolectric's player knows this clip, 10 minutes long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl), ShadowMediaPlayer.MediaInfo(600000, 0))
    }

    /**
     * Kept so tearDown can destroy the service this test created.
     */
    private var controller: ServiceController<AppAudioService>? = null

    /** The system destroys a service that has stopped itself; a service left running would be bound by the next test's screen. */
    @After
    fun tearDown() {
        controller?.destroy()
    }

    /** The main screen with a page's clip playing in the service it started and bound. */
    private fun playAPageClip(): Pair<MainContentActivity, AppAudioService> {
        // setup runs the activity through create, start and resume.
        val screen = Robolectric.buildActivity(MainContentActivity::class.java).setup().get()
        // The service as the system creates it; binding to it hands over its messenger.
        val service = Robolectric.buildService(AppAudioService::class.java).create().also { controller = it }.get()
        // Any bind to the service's component now returns the binder this very instance built, so
        // the screen talks to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AppAudioService::class.java), service.onBind(Intent(app, AppAudioService::class.java))
        )
        val webView = current(screen)
        // The page's call, with the clip inside targetUrl as a page sends it.
        bridge(webView).startNativeAudioPlayer(
            """{"targetUrl":{"audioUrl":"$clipUrl","headline":"The headline","kicker":"Kicker"}}"""
        )
        // Runs the main-thread work the bridge posted, so the start intent is recorded before it
        // is searched for.
        ShadowLooper.idleMainLooper()
        // Skips other services started meanwhile; nextStartedService returns null once none are
        // left, which ends the sequence, and first then throws.
        val startIntent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == AppAudioService::class.java.name }
        // Robolectric does not deliver started intents to a service, so the test passes the intent
        // in itself with start id 1.
        service.onStartCommand(startIntent, 0, 1)
        // Waits for both the visible mini bar and the session state holding the clip's data.
        awaitMain { screen.findViewById<View>(R.id.layout_bar_audio).visibility == View.VISIBLE && screen.audioSessionState.clientData != null }
        return screen to service
    }

    @Test
    fun aPageClipPlaysWithTheMiniBarTheFullPlayerAndTheNotificationsControls() {
        val (screen, service) = playAPageClip()
        val bar = screen.findViewById<View>(R.id.layout_bar_audio)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // the media notification names the clip's headline, with the kicker below
        awaitMain { shadowOf(manager).getNotification(783742323)?.extras?.getString(Notification.EXTRA_TITLE) == "The headline" }
        // Read only after the title matched, so the notification exists by then.
        assertEquals("Kicker", shadowOf(manager).getNotification(783742323).extras.getString(Notification.EXTRA_TEXT))

        // A tap on the mini bar opens the full player.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Same point, 50 ms after the down: a short press without movement.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Advances the main looper by a second, so the sheet is added before it is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The cast fails if the tag finds another fragment or none.
        val sheet = screen.supportFragmentManager.findFragmentByTag("audioBottomSheet") as AudioBottomSheetDialog
        val play = sheet.requireView().findViewById<View>(R.id.btn_play)
        val pause = sheet.requireView().findViewById<View>(R.id.btn_pause)
        // While playing, pause is shown; after the click the two buttons swap.
        awaitMain { pause.visibility == View.VISIBLE }
        pause.performClick()
        awaitMain { play.visibility == View.VISIBLE && pause.visibility != View.VISIBLE }
        // The speed button steps to the next speed: the player takes it and the icon follows.
        val speed = sheet.requireView().findViewById<View>(R.id.btn_options)
        speed.performClick()
        // The button's tag holds its icon's drawable id, compared here with the 1.25 icon.
        awaitMain { speed.tag == R.drawable.ic_speed_125 }

        // The notification's controls act on the player, and the mini bar follows.
        fun tap(action: String) = service.onStartCommand(Intent(app, AppAudioService::class.java).setAction(action), 0, 2)
        val playButton = screen.findViewById<ImageView>(R.id.image_audio_playbutton)
        tap("audioservice.INTENT_ACTION_PLAY")
        // The mini bar's button shows a running animation while the clip plays.
        awaitMain { (playButton.drawable as? AnimationDrawable)?.isRunning == true }
        tap("audioservice.INTENT_ACTION_PAUSE")
        // Cast without a safe call, since the play check above already found an AnimationDrawable.
        awaitMain { !(playButton.drawable as AnimationDrawable).isRunning }
        // Swiping the notification away sends its delete intent: the service stops.
        shadowOf(shadowOf(manager).getNotification(783742323).deleteIntent).savedIntent.let { service.onStartCommand(it, 0, 3) }
        // isStoppedBySelf turns true once the service calls stopSelf.
        awaitMain { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun theOfflineLibraryAndAnIssueInItOpenWhileAPageClipPlays() {
        // An issue is stored before the screens open, so the library's list has a row to open at
        // adapter position 1.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).issueDao().insertIssue(storedIssue("issue-3", 1003)) }
        val (screen, _) = playAPageClip()
        // Built from the intent that navigating the main screen to offlinelibrary yields.
        val library = Robolectric.buildActivity(OfflineLibraryActivity::class.java, navigate(screen, "offlinelibrary")).setup().get()
        val list = library.findViewById<RecyclerView>(R.id.offlinePublicationsRecyclerView)
        // The library shows the mini bar while the clip plays, and its list fills asynchronously,
        // so both are polled.
        awaitMain { library.findViewById<View>(R.id.layout_bar_audio).visibility == View.VISIBLE && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.article_container).performClick()
        // The reader is built from the intent that the library's tap started.
        val reader = Robolectric.buildActivity(OfflinePublicationReaderActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        awaitMain { reader.findViewById<View>(R.id.layout_bar_audio).visibility == View.VISIBLE }
    }
}
