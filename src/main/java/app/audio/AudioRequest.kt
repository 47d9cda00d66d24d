package app.audio

/**
 * STAND-IN until the audio branch (issues 6-8) is merged: the audio area owns AudioRequest. This
 * holds only the fields the web layer (PageContext, AndroidBridge) sets. Drop it on that merge.
 */
class AudioRequest : java.io.Serializable {
    var audioUrl: String = ""
    var headline: String = ""
    var kicker: String = ""
    var posterUrl: String = ""
    var chapters: ArrayList<*>? = null
    var chapterTimes: ArrayList<*>? = null
}
