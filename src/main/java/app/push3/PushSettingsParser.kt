/*
 * Turns an in-house push-settings JSON object into a root PushSettingsGroup. Entries of the "main"
 * array become the root's own subscriptions. Each entry of "groups" becomes a child group that
 * holds its "categories" as subscriptions. Parsing stops at the first exception, which is only
 * logged, so the caller gets whatever was added before it.
 */
package app.push3

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

public object PushSettingsParser {
    public fun parse(jsonObject: JSONObject): PushSettingsGroup {
        // settings aus intern
        val tags: MutableList<PushSubscription> = ArrayList<PushSubscription>()
        val groups: MutableMap<String, PushSettingsGroup> = LinkedHashMap<String, PushSettingsGroup>()
        val result = PushSettingsGroup("root_group", "", "", tags, groups)

        try {
            // main tags
            val mainTagsArray = jsonObject.getJSONArray("main")
            val length = mainTagsArray.length()
            for (i in 0..<length) {
                val jsonSubscription = mainTagsArray.get(i) as JSONObject

                val subscriptionTag = jsonSubscription.getString("subscription")
                val name = jsonSubscription.getString("name")
                // Main entries require a description, whereas group categories below default it to
                // an empty string.
                val description = jsonSubscription.getString("description")
                val fallbackToAutoSubscribe = jsonSubscription.optBoolean("fallbackToAutoSubscribe", false)

                val sub = PushSubscription(subscriptionTag, name, description, fallbackToAutoSubscribe)
                result.getTags()!!.add(sub)
            }

            val jsonGroups = jsonObject.getJSONArray("groups")
            for (i in 0..<jsonGroups.length()) {
                val jsonGroup = jsonGroups.get(i) as JSONObject
                val title = jsonGroup.getString("name")
                val jsonTags = jsonGroup.getJSONArray("categories")

                // Builds the key. For example, "Top News" becomes "top news", then "top_news",
                // then "top_news_group". Locale.ROOT keeps lowercasing independent of the device
                // language, and each whitespace character becomes its own underscore.
                var key = title.lowercase(Locale.ROOT)
                key = key.replace("\\s".toRegex(), "_")
                key += "_group"

                val tags: MutableList<PushSubscription> = ArrayList<PushSubscription>()
                // Child groups get null for their nested group map, so this tree is at most two
                // levels deep.
                val group = PushSettingsGroup(key, title, "", tags, null)
                group.setSelectedCount(i)

                for (j in 0..<jsonTags.length()) {
                    val jsonTag = jsonTags.get(j) as JSONObject
                    val subscriptionTag = jsonTag.getString("subscription")
                    val name = jsonTag.getString("name")
                    val description = jsonTag.optString("description", "")
                    val fallbackToAutoSubscribe = jsonTag.optBoolean("fallbackToAutoSubscribe", false)

                    val sub = PushSubscription(subscriptionTag, name, description, fallbackToAutoSubscribe)
                    group.getTags()!!.add(sub)
                }

                // Groups whose derived keys collide replace each other, and the map keeps the
                // first insertion position.
                result.getGroups()!!.put(group.getKey(), group)
            }
        } catch (e: JSONException) {
            Log.d("FCM_LOGGING", "jsonException when parsing in-house push settings: " + e.message)
        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "Exception when parsing in-house push settings: " + e.message)
        }

        return result
    }
}
