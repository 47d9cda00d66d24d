package app.audio.playlist

import app.audio.session.AudioPlaylistItem
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.audio.database.DownloadState

/** The status icon put before a row's title: downloaded or download failed. */
object PlaybackSpeed {
    fun isHighlighted(item: AudioPlaylistItem): Boolean =
        item.downloadState == DownloadState.FINISHED || item.downloadState == DownloadState.ERROR

    fun iconResource(item: AudioPlaylistItem): Int =
        if (item.downloadState == DownloadState.ERROR) R.drawable.ic_playlist_download_error else R.drawable.ic_playlist_downloaded
}
