package app.util2

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.Glide

/**
 * Loads an image from a URL into a Bitmap, blocking; null when it can't be had.
 */
object ImageLoader {
    @JvmStatic
    fun loadBitmap(url: String, skipMemoryCache: Boolean, context: Context): Bitmap? =
        try {
            Glide.with(context.applicationContext).asBitmap().load(url).skipMemoryCache(skipMemoryCache).submit().get()
        } catch (e: Exception) {
            Log.e("ImageLoader", "could not load $url: $e")
            null
        }
}
