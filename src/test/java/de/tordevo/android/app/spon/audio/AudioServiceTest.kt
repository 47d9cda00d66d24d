package de.tordevo.android.app.spon.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Message
import android.os.Messenger
import app.audio.AudioRequest
import app.audio.PlaybackSpeed
import app.audio.session.AudioClientData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPositionData
import app.audio.session.AudioPreparingState
import app.audio.session.AudioServiceConnection
import app.audio.session.ReplyHandler
import de.tordevo.android.app.spon.application.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import player.AudioServiceCallback

/** Robolectric's player without the native speed parameters; this one keeps them as the platform does. */
@Implements(MediaPlayer::class)
class SpeedMediaPlayerShadow : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1.0f)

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

    /** The app's side of the Messenger protocol, as AudioUiHelper keeps it. */
    private class Client : AudioServiceCallback {
        var service: Messenger? = null
        var bound = false
        var clientData: AudioClientData? = null
        var position: AudioPositionData? = null
        var playState: AudioPlaybackState? = null
        var speed: PlaybackSpeed? = null
        var stopped = false
        private val replies = Messenger(ReplyHandler(this))

        fun send(what: Int, arg1: Int = 0) {
            service!!.send(Message.obtain(null, what).also { it.arg1 = arg1; it.replyTo = replies })
        }

        override fun setServiceMessenger(messenger: Messenger?) { service = messenger }
        override fun setConnected(isConnected: Boolean) { bound = isConnected }
        override fun registerClient() = send(106)
        override fun unregisterClient() = send(107)
        override fun onServiceBound() {}
        override fun onServiceUnbound() {}
        override fun hideAudioBar() { stopped = true }
        override fun setCurrentAudio(clientData: AudioClientData?) { this.clientData = clientData }
        override fun updateCurrentPosition(positionData: AudioPositionData?) { position = positionData }
        override fun updatePlayState(playState: AudioPlaybackState) { this.playState = playState }
        override fun updatePlaybackSpeed(speed: PlaybackSpeed?) { this.speed = speed }
        override fun refreshPlayerView() {}
        override fun updateIsPreparing(preparingState: AudioPreparingState?) {}
    }

    private fun awaitMain(state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out: " + state(), System.currentTimeMillis() < end)
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    private val clipUrl = "http://127.0.0.1:9/clip.mp3"

    @Before
    fun setUp() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        // the device's audio output: Robolectric's player knows this clip, 10 minutes long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl), ShadowMediaPlayer.MediaInfo(600000, 0))
    }

    private fun startAudio(): Pair<AppAudioService, Client> {
        val request = AudioRequest().apply { audioUrl = clipUrl; headline = "The headline"; kicker = "Kicker" }
        val start = Intent(app, AppAudioService::class.java).setAction("audioservice.INTENT_ACTION_START_SERVICE")
            .putExtra("audioRequest", request)
        val service = Robolectric.buildService(AppAudioService::class.java, start).create().startCommand(0, 1).get()
        val client = Client()
        AudioServiceConnection(client).onServiceConnected(
            ComponentName(app, AppAudioService::class.java), service.onBind(Intent(app, AppAudioService::class.java))
        )
        return service to client
    }

    @Test
    fun aPageClipPlaysPausesAndSeeksFromTheAppOverTheMessenger() {
        val (service, client) = startAudio()
        awaitMain { client.playState?.position == 1 }
        assertEquals("Kicker", client.clientData?.title)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // the media notification names the clip's headline, with the kicker below
        awaitMain { shadowOf(manager).getNotification(783742323)?.extras?.getString(Notification.EXTRA_TITLE) == "The headline" }
        assertEquals("Kicker", shadowOf(manager).getNotification(783742323).extras.getString(Notification.EXTRA_TEXT))

        client.send(101)
        awaitMain { client.playState?.position == 0 }
        client.send(108, 125)
        // the app asks for the position as the full player does; the seek lands on the player's handler
        awaitMain({ client.position?.position }) { client.send(115); client.position?.position == 125 }
        client.send(102)
        awaitMain { client.playState?.position == 1 }

        client.send(105)
        awaitMain { client.stopped }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
