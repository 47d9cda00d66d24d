package app.audio.playlist

/** Minutes and seconds shown in the playlist rows; durations and positions are in seconds. */
object TimeFormatter {
    fun minutesOf(duration: Int): Int = duration / 60

    fun remainingSeconds(duration: Int, position: Int): Int = duration - position

    fun secondsLeft(duration: Int, progress: Int): Int = remainingSeconds(duration, progress)

    fun minutesLeft(duration: Int, progress: Int): Int = remainingSeconds(duration, progress) / 60

    /** True when the minutes left shown in the row differ between the two positions. */
    fun isLabelChanged(duration: Int, newPosition: Int, oldPosition: Int): Boolean =
        minutesLeft(duration, newPosition) != minutesLeft(duration, oldPosition)
}
