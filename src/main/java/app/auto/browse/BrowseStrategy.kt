package app.auto.browse

import org.json.JSONArray

/** Reads a clip's flags into a prefix for its title. */
interface BrowseStrategy {
    fun flagsPrefix(flags: JSONArray?): String
}
