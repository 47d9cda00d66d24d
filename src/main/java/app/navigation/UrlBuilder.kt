/*
 * Keeps the parameters in the order they were added and, in build, splices them in before any
 * fragment, so "a?x=1#f" with ["y=2"] becomes "a?x=1&y=2#f".
 */
package app.navigation

/**
 * A URL and the query parameters ("key=value") to append to it.
 */
class UrlBuilder(val url: String?) {
    val parameters: MutableList<String> = ArrayList()

    fun addQueryParameters(params: Array<String>): UrlBuilder {
        parameters.addAll(params)
        return this
    }

    fun appendQueryParameters(params: Array<String>): UrlBuilder = addQueryParameters(params)

    fun build(): String {
        val base = url ?: ""
        if (parameters.isEmpty()) return base
        // Without a '#' the fragment is empty and the parameters go at the end; a null url builds
        // as "?y=2".
        val fragmentStart = base.indexOf('#').let { if (it < 0) base.length else it }
        val head = base.substring(0, fragmentStart)
        val separator = if (head.contains('?')) "&" else "?"
        return head + separator + parameters.joinToString("&") + base.substring(fragmentStart)
    }
}
