package media

import app.audio.AudioRequest

/** The page asked to play audio. */
interface MediaListener {
    fun onAudioRequested(audioRequest: AudioRequest)
}
