/*
 * Turns stored playlist entries into the car's browse items, plus the AudioRequest each item
 * plays, keyed by the same media ids.
 */
package app.auto.media

import app.audio.AudioRequest
import app.auto.MediaItemModel
import app.poster.PosterUrlProcessor
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.audio.database.DownloadState

/** The car's playlist tab: one playable item per playlist entry, in playlist order. */
object AudioPlayback {
    fun buildItems(parentId: String, entries: List<AudioEntity>): Pair<List<MediaItemModel>, Map<String, AudioRequest>?> {
        val items = ArrayList<MediaItemModel>()
        val requests = LinkedHashMap<String, AudioRequest>()
        for (entry in entries) {
            // The parent id and entry id are joined by "_", so "playlist" and "42" give
            // "playlist_42", and the request map is keyed the same way.
            val mediaId = parentId + "_" + entry.id
            // An empty poster URL gives neither a poster id nor a URL, so the item carries nulls
            // instead of an empty string.
            val posterId = if (entry.posterUrl.isEmpty()) null else PosterUrlProcessor.toPosterId(entry.posterUrl)
            val item = MediaItemModel(mediaId, entry.headline, entry.posterUrl.ifEmpty { null }, posterId, 2)
            item.genre = entry.kicker
            item.duration = entry.durationSeconds.toLong()
            item.buildSubtitle()
            items += item
            requests[mediaId] = AudioRequest().apply {
                audioId = entry.id
                audioUrl = entry.audioUrl
                headline = entry.headline
                kicker = entry.kicker
                posterUrl = entry.posterUrl
                // Only a FINISHED download is marked offline; an entry in any other download state
                // is not.
                offline = entry.downloadState == DownloadState.FINISHED
            }
        }
        return Pair(items, requests)
    }
}
