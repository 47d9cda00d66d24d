package app.audio.playlist

/** A row that is dimmed while it is dragged and restored afterwards. */
interface Dimmable {
    fun dim()
    fun restore()
}
