package player

import android.os.Messenger
import app.audio.PlaybackSpeed
import app.audio.session.AudioClientData
import app.audio.session.AudioPlaybackState
import app.audio.session.AudioPositionData
import app.audio.session.AudioPreparingState

/** A client of the audio service: the connection's events and the service's replies (201-207). */
interface AudioServiceCallback {
    fun setServiceMessenger(messenger: Messenger?)
    fun setConnected(isConnected: Boolean)
    fun registerClient()
    fun unregisterClient()
    /** After the messenger is set and the client registered; the replies then update the screen. */
    fun onServiceBound() {}

    /** After the messenger is dropped. */
    fun onServiceUnbound() {}

    /** 201: the service stops. */
    fun hideAudioBar()

    /** 202: the audio's title, headline, duration and chapters. */
    fun setCurrentAudio(clientData: AudioClientData?)

    /** 203: the position in seconds. */
    fun updateCurrentPosition(positionData: AudioPositionData?)

    /** 204: playing or paused, and the listen state. */
    fun updatePlayState(playState: AudioPlaybackState)

    /** 205: the speed. */
    fun updatePlaybackSpeed(speed: PlaybackSpeed?)

    /** 206: the cover changed. */
    fun refreshPlayerView()

    /** 207: preparing or done preparing. */
    fun updateIsPreparing(preparingState: AudioPreparingState?)
}
