/*
 * Builds a bracketed title prefix from a JSON array of flag names.
 */
package app.auto.playlist

import app.auto.browse.BrowseStrategy
import org.json.JSONArray

/** Marks a clip's title with its flags, e.g. "[premium] ". */
class PlaylistBrowseStrategy : BrowseStrategy {
    override fun flagsPrefix(flags: JSONArray?): String {
        if (flags == null || flags.length() == 0) return ""
        // Empty names are dropped, so ["premium", "", "new"] gives "[premium, new] " and an
        // all-empty array gives "".
        val names = (0 until flags.length()).map { flags.optString(it) }.filter { it.isNotEmpty() }
        return if (names.isEmpty()) "" else names.joinToString(", ", "[", "] ")
    }
}
