/*
 * Dispatches each Message by its what code to one AudioService method on the thread of the given
 * Looper, so the service's state is changed from that thread in the order messages arrive. Extras
 * travel in the message's Bundle, small numbers in arg1 and a client's Messenger in replyTo. When
 * a needed extra or replyTo is absent, the message is dropped or a default is passed instead.
 */
package app.audio

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Runs the audio service's commands on its handler thread: the clients' Messenger codes, the
 * notification's intents, the media session's callbacks and the player's events.
 */
class ServiceHandler(private val service: AudioService, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        // peekData gives null instead of creating an empty Bundle when the message carries none,
        // so every read below goes through ?.
        val data = msg.peekData()
        when (msg.what) {
            // code 0 carries a start intent's extras or a request from the session; a start
            // intent without a request does nothing more than start the service
            0, 118 -> {
                @Suppress("DEPRECATION")
                val request = data?.getSerializable("audioRequest") as AudioRequest?
                if (request != null) service.init(request)
            }
            101 -> service.pause(true)
            102 -> service.play(true, true)
            1102 -> service.playPause()
            103 -> service.rewind15Seconds()
            104 -> service.forward30Seconds()
            105 -> service.stopService(data?.getString("playbackSessionErrorType")?.let { PlaybackErrorType.valueOf(it) })
            // Registration answers at once with metadata and state, so a new client shows the
            // current audio without waiting for the next change.
            106 -> msg.replyTo?.let {
                service.registerClient(it)
                service.sendMetadataToClient(it)
                service.sendStateToClient(it)
            }
            107 -> msg.replyTo?.let { service.unregisterClient(it) }
            108 -> service.seekToPosition(msg.arg1)
            109 -> service.updatePlayingState(-1)
            // arg1 is a PlaybackSpeed ordinal, and fromValue turns an index outside 0..4 into
            // DEFAULT; for example, 7 plays at 1.0.
            110 -> service.setPlaybackSpeed(PlaybackSpeed.fromValue(msg.arg1))
            111 -> service.sendCurrentState()
            112 -> service.updateCoverImage()
            113 -> service.cancelPlayback()
            114 -> service.endPlayback()
            115 -> service.refreshNotification()
            AudioServiceActions.REFRESH -> {
                service.refreshPlaybackSession()
                service.refreshMediaContent()
            }
            117 -> data?.getString("audioId")?.let { service.stopSpecificAudio(it) }
            120 -> service.broadcastPlayerState()
            121 -> service.onPreparedOnHandlerThread()
            122 -> service.onCompletionOnHandlerThread()
            123 -> service.onSeekCompleteOnHandlerThread()
            124 -> service.onAudioFocusChangeOnHandlerThread(msg.arg1)
            125 -> data?.getString("audioId")?.let { service.onPlayFromMediaIdOnHandlerThread(it) }
            // A missing query or queue id becomes "" or -1 instead of dropping the message.
            126 -> service.onPlayFromSearchOnHandlerThread(data?.getString("searchQuery") ?: "")
            127 -> service.onSkipToQueueItemOnHandlerThread(data?.getLong("queueId") ?: -1L)
            128 -> service.onShowPauseNotificationOnHandlerThread(data?.getBoolean("startForeground") ?: false)
            else -> Log.e("logging_audio", "ServiceHandler: unknown message ${msg.what}")
        }
    }
}
