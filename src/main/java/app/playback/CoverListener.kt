package app.playback

/** Told when the audio's cover has been loaded (or failed, leaving the placeholder). */
interface CoverListener {
    fun onCoverChanged()
}
