package app.audio.session

import org.json.JSONArray
import org.json.JSONObject

/** Chapters of a clip: JSON [{"title", "time" (s)}] to and from titles and start seconds. */
object ChapterParser {
    @JvmStatic
    fun parse(json: JSONArray?): Pair<ArrayList<String>, ArrayList<Int>>? {
        if (json == null || json.length() == 0) return null
        val titles = ArrayList<String>()
        val times = ArrayList<Int>()
        for (i in 0 until json.length()) {
            val chapter = json.optJSONObject(i) ?: continue
            titles.add(chapter.optString("title"))
            times.add(chapter.optInt("time"))
        }
        return Pair(titles, times)
    }

    /** Titles and times as comma-separated strings, the way the playlist stores them. */
    @JvmStatic
    fun toJson(titles: String, times: String): JSONArray {
        val array = JSONArray()
        val titleList = titles.split(",").filter { it.isNotEmpty() }
        val timeList = times.split(",").filter { it.isNotEmpty() }
        for (i in titleList.indices) {
            array.put(JSONObject().put("title", titleList[i]).put("time", timeList.getOrNull(i)?.toIntOrNull() ?: 0))
        }
        return array
    }

    /** The title of the chapter playing at [positionSeconds], or null without chapters. */
    @JvmStatic
    fun getChapterText(times: ArrayList<*>?, titles: ArrayList<*>?, positionSeconds: Int): String? {
        if (times == null || titles == null) return null
        var text: String? = null
        for (i in times.indices) {
            val start = (times[i] as? Number)?.toInt() ?: continue
            if (start <= positionSeconds && i < titles.size) text = titles[i]?.toString()
        }
        return text
    }
}
