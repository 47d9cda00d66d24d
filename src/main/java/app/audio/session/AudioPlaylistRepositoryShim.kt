package app.audio.session

/**
 * STAND-IN until the audio branch (issues 6-8) is merged: the real AudioPlaylistRepository.kt
 * (excluded here) inserts into Room. This one only keeps what the bridge hands it. Delete this
 * file when AudioPlaylistRepository.kt comes into the build.
 */
object AudioPlaylistRepository {
    val pending = mutableListOf<Any>()

    fun addAudiosToPlaylist(entries: List<Any>) {
        pending.addAll(entries)
    }
}
