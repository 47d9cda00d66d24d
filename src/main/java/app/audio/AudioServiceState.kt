package app.audio

/** What one run of the audio service leaves behind for the next: the loaded cover. */
object AudioServiceState {
    fun reset() {
        AudioCoverCachingLoader.cancel()
    }
}
