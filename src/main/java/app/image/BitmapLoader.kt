package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads an image for a notification within a time budget.
 */
object BitmapLoader {
    /** The bitmap (null if the url is empty, the load failed or ran out of time) and the milliseconds spent. */
    fun load(url: String?, timeoutMs: Long): Pair<Bitmap?, Long> {
        if (url.isNullOrEmpty() || timeoutMs <= 0) return Pair(null, 0L)
        val start = System.currentTimeMillis()
        var bitmap: Bitmap? = null
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs.toInt()
            connection.readTimeout = timeoutMs.toInt()
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "image $url not loaded: $e")
        }
        return Pair(bitmap, System.currentTimeMillis() - start)
    }
}
