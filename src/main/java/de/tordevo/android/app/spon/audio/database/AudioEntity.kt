package de.tordevo.android.app.spon.audio.database

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.audio.session.ChapterParser
import org.json.JSONObject

/** The names callers give the same playlist row. */
typealias AudioPlaylistEntry = AudioEntity
typealias AudioClip = AudioEntity
typealias AudioDbEntity = AudioEntity

/**
 * One playlist entry: a clip of the page or of the synced playlist, stored in Room. The columns
 * follow the clip JSON; the other properties are the names callers read them under.
 */
@Entity(tableName = "audios")
class AudioEntity(
    @PrimaryKey var id: String,
    var position: Int,
    var headline: String,
    var downloadUrl: String,
    var downloadState: DownloadState,
    var audioUrl: String,
    var durationSeconds: Int,
    var posterUrl: String,
    var kicker: String,
    var currentTime: Int,
    var progressState: ListenState,
    var fileSizeKb: Int,
    var favorite: Boolean,
    var completedTimeSeconds: Int,
    var flags: String,
    var chapterTitles: String,
    var chapterTimes: String,
) {
    /** The playlist of the page the clip was added from (not stored). */
    @Ignore
    var playlistId: String = ""

    val audioId: String get() = id
    fun audioId(): String = id
    var state: DownloadState
        get() = downloadState
        set(value) { downloadState = value }
    val downloadKey: String get() = downloadUrl
    val progress: Int get() = fileSizeKb
    val title: String get() = headline
    val subtitle: String get() = headline
    val url: String get() = audioUrl
    val remoteUrl: String get() = audioUrl
    val fileName: String get() = downloadUrl
    val duration: Int get() = durationSeconds
    val imageUrl: String get() = posterUrl
    val coverUrl: String get() = posterUrl
    val topic: String get() = kicker
    val author: String get() = kicker
    val pageCount: Int get() = currentTime
    val lengthSeconds: ListenState get() = progressState
    val playState: ListenState get() = progressState
    val sortIndex: Int get() = completedTimeSeconds
    val speakerName: String get() = flags
    val publicationName: String get() = chapterTitles
    val publishedDate: String get() = chapterTimes
    val isDownloaded: Boolean get() = downloadState == DownloadState.FINISHED
    val chapters: String get() = chapterTitles
    val items: ArrayList<Int> get() = csv(chapterTimes).mapNotNullTo(ArrayList()) { it.toIntOrNull() }
    val tags: ArrayList<String> get() = csv(flags)
    val categories: ArrayList<String> get() = arrayListOf(kicker)

    companion object {
        private fun csv(value: String): ArrayList<String> = value.split(",").filterTo(ArrayList()) { it.isNotEmpty() }

        /**
         * A clip from its JSON, the format the sync uploads (duration in ms) and the page sends;
         * a new entry: not downloaded, unplayed, placed by the repository.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): AudioEntity {
            val flags = json.optJSONArray("flags")
            val flagList = ArrayList<String>()
            if (flags != null) for (i in 0 until flags.length()) flagList.add(flags.optString(i))
            val chapters = ChapterParser.parse(json.optJSONArray("chapters"))
            return AudioEntity(
                json.getString("id"),
                0,
                json.optString("headline"),
                json.optString("downloadUrl"),
                DownloadState.NOT_DOWNLOADED,
                json.optString("audioUrl"),
                (json.optLong("duration") / 1000L).toInt(),
                json.optString("posterUrl"),
                json.optString("kicker"),
                json.optInt("currentTime"),
                ListenState.UNPLAYED,
                0,
                false,
                json.optInt("completedTimeSeconds"),
                flagList.joinToString(","),
                chapters?.first?.joinToString(",") ?: "",
                chapters?.second?.joinToString(",") ?: "",
            ).also { it.playlistId = json.optString("playlistId") }
        }
    }
}

/** Builds playlist entries from the page's clip JSON. */
object AudioEntryFactory {
    fun fromJsonObject(json: JSONObject): AudioDbEntity = AudioEntity.fromJson(json)
}
