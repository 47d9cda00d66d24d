package app.audio

import java.io.Serializable

/**
 * One audio to play: a page's clip, a playlist entry or a car browse item. The callers name the
 * same fields differently; the other properties below are those names for the stored ones.
 */
class AudioRequest : Serializable {
    /** The playlist id; empty for an audio outside the playlist. */
    var audioId: String = ""

    /** The stream URL. */
    var audioUrl: String? = null
    var headline: String = ""
    var kicker: String = ""
    var posterUrl: String? = null

    /** Played from the downloaded file. */
    var offline: Boolean = false
    var chapters: ArrayList<*>? = null
    var chapterTimes: ArrayList<*>? = null
    var fileName: String? = null
    var tags: ArrayList<String>? = null
    var categories: ArrayList<String>? = null

    var id: String
        get() = audioId
        set(value) { audioId = value }
    var url: String?
        get() = audioUrl
        set(value) { audioUrl = value }
    var remoteUrl: String?
        get() = audioUrl
        set(value) { audioUrl = value }
    var title: String
        get() = headline
        set(value) { headline = value }
    var subtitle: String
        get() = headline
        set(value) { headline = value }
    var source: String
        get() = headline
        set(value) { headline = value }
    var artist: String
        get() = kicker
        set(value) { kicker = value }
    var author: String
        get() = kicker
        set(value) { kicker = value }
    var language: String
        get() = kicker
        set(value) { kicker = value }
    var coverUrl: String?
        get() = posterUrl
        set(value) { posterUrl = value }
    var path: String?
        get() = posterUrl
        set(value) { posterUrl = value }
    var isLocal: Boolean
        get() = offline
        set(value) { offline = value }
    var isFinished: Boolean
        get() = offline
        set(value) { offline = value }
    var downloaded: Boolean
        get() = offline
        set(value) { offline = value }
    var section: Boolean
        get() = offline
        set(value) { offline = value }
    var items: ArrayList<*>?
        get() = chapterTimes
        set(value) { chapterTimes = value }

    /** The chapter titles, for the log. */
    val chapter: String get() = chapters?.joinToString() ?: ""
}
