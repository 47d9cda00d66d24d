package de.tordevo.android.app.spon.audio.database

/*
 * STAND-IN until the audio branch (issues 6-8) is merged: the bridge's AudioDbEntity is the audio
 * area's playlist entry (AudioPlaylistEntry) and AudioEntryFactory its JSON reader. Drop this file
 * on that merge and point AndroidBridge's two imports at the audio area's names.
 */
class AudioDbEntity(val json: org.json.JSONObject)

object AudioEntryFactory {
    fun fromJsonObject(json: org.json.JSONObject) = AudioDbEntity(json)
}
