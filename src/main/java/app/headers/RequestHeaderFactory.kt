package app.headers

import android.content.Context

/**
 * The headers that the app's JSON requests send.
 */
object RequestHeaderFactory {
    fun createHeaders(context: Context): MutableMap<String, String> = mutableMapOf("Accept" to "application/json")
}
