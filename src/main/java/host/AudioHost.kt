package host

import app.audio.session.AudioSessionState

/** A screen that shows the audio player: the audio UI keeps all its state in the screen's holder. */
interface AudioHost {
    val audioSessionState: AudioSessionState
}
