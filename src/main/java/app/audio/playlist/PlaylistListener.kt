package app.audio.playlist

import androidx.recyclerview.widget.RecyclerView
import app.audio.session.AudioPlaylistItem

/** What the playlist rows report to the sheet that shows them. */
interface PlaylistListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    fun onAudioRequested(playlistAudio: AudioPlaylistItem)
    fun onPlayingAudioChanged(currentlyPlayingAudioId: String)
    fun onAudioRemoved(audioId: String)
    fun onRetryDownloads()
    fun onPlaylistShown()
    fun onPlaylistHidden()
    fun onPlaylistChanged()
}
