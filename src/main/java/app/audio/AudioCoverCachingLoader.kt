/*
 * Keeps one shared cover bitmap for audio playback, loaded in the background with Glide. load
 * cancels any earlier job, starts a new one on the IO dispatcher, stores the result and then calls
 * onCoverChanged on the context held through a weak reference. showCover and
 * getBitmapOrPlaceholder read the stored bitmap under the object's lock and fall back to a
 * placeholder resource while it is null. cancel stops the job and clears the bitmap.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import app.context.ContextChecks
import app.playback.CoverListener
import playback.SecurityWrapper
import app.util2.ImageUtils
import com.bumptech.glide.Glide
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AudioCoverCachingLoader {
    private var job: Job? = null
    private var listenerRef: WeakReference<Context>? = null
    private var bitmap: Bitmap? = null

    @Synchronized
    private fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    private fun logJobCompletion(t: Throwable?) {
        if (t is CancellationException) {
            Log.d("AudioCoverCachingLoader", "job was cancelled")
        } else {
            Log.d("AudioCoverCachingLoader", "job was otherwise completed: $t")
        }
    }

    fun load(rootHash: String?, audioCoverCachingLoaderListener: Context, securityWrapper: SecurityWrapper) {
        // Any running load is cancelled before a new Job replaces it; that Job becomes the parent
        // of the coroutine launched below, so cancel() can stop it.
        job?.cancel()
        job = Job()
        // A cancel() call reaches logJobCompletion with a CancellationException, and a normal
        // finish reaches it with null.
        job!!.invokeOnCompletion { t -> logJobCompletion(t) }
        listenerRef = WeakReference(audioCoverCachingLoaderListener)
        if (ContextChecks.checker.isSecure(audioCoverCachingLoaderListener)) {
            securityWrapper.onEvent()
        }
        CoroutineScope(Dispatchers.IO + job!!).launch {
            // fetchBitmap returns null on any exception, so a failed load clears the stored bitmap
            // and still notifies the listener.
            val image = fetchBitmap(rootHash, audioCoverCachingLoaderListener)
            setBitmap(image)
            (listenerRef?.get() as CoverListener?)?.onCoverChanged()
        }
    }

    @Synchronized
    fun cancel() {
        job?.cancel()
        setBitmap(null)
    }

    @SuppressLint("CheckResult")
    private suspend fun fetchBitmap(rootHash: String?, context: Context): Bitmap? = withContext(
        Dispatchers.IO
    ) {
        try {
            // submit().get() blocks this IO thread until Glide delivers the bitmap, sized by
            // override(3000) to 3000 pixels per side.
            Glide.with(context)
                .asBitmap()
                .load(rootHash)
                .override(3000).submit().get()
        } catch (e: Exception) {
            Log.e("AudioCoverCachingLoader", "exception during loading of bitmap: $e")
            null
        }
    }

    @Synchronized
    fun showCover(imageView: ImageView?, placeholderResId: Int, context: Context?) {
        if (imageView == null) return
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
            imageView.tag = 0
        } else {
            // Only this placeholder branch needs the context, and it throws if the context is
            // null.
            ImageUtils.setImageIfChanged(imageView, placeholderResId, context!!)
        }
    }

    @Synchronized
    fun getBitmapOrPlaceholder(context: Context, placeholderResId: Int): Bitmap {
        // While no bitmap is stored, the placeholder resource is decoded again on every call.
        return bitmap
            ?: BitmapFactory.decodeResource(context.resources, placeholderResId)
    }
}
