package host

/**
 * The screen behind the full-player sheet: the sheet's buttons act on the player through it.
 * Stop, pause and detach are named for the audio and the sheet, so they cannot be taken for the
 * Activity's own onStop/onPause/onDetach.
 */
interface AudioActivityHost {
    fun onPlay()
    fun onPauseAudio()
    fun onStopAudio()
    fun onRewind()
    fun onForward()
    fun onSeek(position: Int)
    fun onNext()
    fun onPrevious()
    fun onSpeedChanged(currentSpeed: Float)
    fun onClose()
    fun onSheetDetached()
}
