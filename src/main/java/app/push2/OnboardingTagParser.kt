package app.push2

import org.json.JSONArray
import org.json.JSONException

/**
 * Reads the topics of the web onboarding's "SubmitOnboarding" message: a JSON array of topic tags
 * (chosen) or of {"subscription": tag, "subscribed": chosen}.
 */
object OnboardingTagParser {
    fun parseTags(json: String?): Map<String, Boolean> {
        val tags = LinkedHashMap<String, Boolean>()
        if (json.isNullOrEmpty()) return tags
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                if (item == null) {
                    array.optString(i).takeIf { it.isNotEmpty() }?.let { tags[it] = true }
                } else {
                    item.optString("subscription").takeIf { it.isNotEmpty() }?.let { tags[it] = item.optBoolean("subscribed", true) }
                }
            }
        } catch (e: JSONException) {
            // an unreadable message chooses nothing
        }
        return tags
    }
}
