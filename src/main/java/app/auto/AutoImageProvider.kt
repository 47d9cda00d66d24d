package app.auto

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Environment
import android.util.Log
import app.util2.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AutoImageProvider {

    private val scope = CoroutineScope(Dispatchers.Main)
    private val uriCache: ConcurrentHashMap<String, Uri>  = ConcurrentHashMap<String, Uri>()
    private val pendingDownloads = HashMap<String, Boolean>()

    // must initialise this for each bundle of images to be provided
    private lateinit var countDownLatch: CountDownLatch

    /**
     * appendPath encodes its argument as a single segment, so the slashes of the file path become
     * %2F. The provider registered for this authority has to decode that one segment back into the
     * path.
     */
    private fun buildContentUri(file: File, authority: String): Uri {
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority).appendPath(file.path).build()
    }

    companion object ImageDirectory {
        fun createImageDirectory(context: Context) {
            val androidAutoImageDirectory =
                File(context.getExternalFilesDir(null), "android-auto")
            if (!androidAutoImageDirectory.exists()) {
                val result: Boolean = androidAutoImageDirectory.mkdir()
                Log.d("logging_audio_auto", "created android-auto image directory; result == $result")
            }
        }
    }

    private fun findExistingFile(imageId: String, context: Context): File? {
        try {
            // A leading slash in the child name still resolves under the parent directory. This
            // gives the same path that writeBitmap writes to.
            val providedFile = File(context.getExternalFilesDir(null), "/android-auto/$imageId.jpg")
            if (providedFile.exists()) {
                return providedFile
            }
        }
        catch (exception: IOException) {
            Log.e("logging_audio_auto", "exception when trying to access existing Android Auto image file: $exception")
        }
        return null
    }

    private fun posterFileName(posterId: String?) : String? {
        return when (posterId) {
            "poster_placeholder_id" -> "auto_placeholder.png"
            "poster_playlist_id" -> "auto_icon_playlist.png"
            "poster_latest_id" -> "auto_icon_latest.png"
            "poster_periodicals_id" -> "auto_icon_periodical.png"
            "poster_podcasts_id" -> "auto_icon_podcasts.png"
            "poster_current_id" -> "auto_icon_current.png"
            else -> null
        }
    }

    private fun isStorageMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Every early return counts the latch down once for this item. The download branch counts down
     * later, from the Glide callback. Cache keys are item.artist, so items that share an artist
     * share one URI.
     */
    private fun provideImage(item: MediaItemModel, context: Context, authority: String) {

        val imageId = item.artist

        // does the item require a pre-supplied image?
        val resourceImageFile = posterFileName(imageId)
        if (resourceImageFile != null) {
            Log.d("logging_audio_auto", "posterId corresponds to reserved file name: $imageId")
            val tempImageUri = copyResourceImage(resourceImageFile, context, authority)
            // The cast cannot fail: posterFileName returns a name only for one of its listed ids.
            // putIfAbsent keeps the first URI stored for an id.
            uriCache.putIfAbsent(imageId as String, tempImageUri)
            countDownLatch.countDown()
            return
        }

        // there is no provided image for the item
        if (item.description == null || imageId == null) {
            Log.d("logging_audio_auto", StringUtils.INSTANCE.randomString(8) + " - all data is null; just count down.")
            countDownLatch.countDown()
            return
        }

        // if there is an existing file, provide the existing file
        val providedFile: File? = findExistingFile(imageId, context)
        if (providedFile != null) {
            Log.d("logging_audio_auto", "provideImage: reusing existing file for imageId $imageId")
            val tempImageUri = buildContentUri(providedFile, authority)
            uriCache.putIfAbsent(imageId, tempImageUri)
            countDownLatch.countDown()
            return
        }

        // check pendingDownloads to see if there is an ongoing download from a previous provideImage call
        if (pendingDownloads.containsKey(imageId)) {
            Log.d("logging_audio_auto", "provideImage: already downloading; just count down: $imageId")
            countDownLatch.countDown()
            return
        }

        // there is no existing image for the imageId. Download, provide, and write file.
        Log.d("logging_audio_auto", "provideImage: downloading file from scratch for imageId $imageId")
        pendingDownloads[imageId] = true
        ImageDirectory.createImageDirectory(context)
        // Glide starts a load into a target only on the main thread; this runs on an IO thread.
        Handler(Looper.getMainLooper()).post {
        Glide.with(context)
            .load(item.description)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    Log.d("logging_audio_auto", "provideImage: onResourceReady")
                    // get URI for the new image file
                    val bitmap = resource.toBitmap()

                    // The file is saved as imageId.jpg in android-auto, the same path
                    // findExistingFile checks, so later calls reuse it instead of downloading
                    // again.
                    val tempImageUri = writeBitmap(bitmap, imageId, context, authority)

                    // put the uri into the cache
                    // check if latch has been initialised, since it is late initialised
                    // and if not - the program will crash
                    if (this@AutoImageProvider::countDownLatch.isInitialized) {
                        uriCache.putIfAbsent(imageId, tempImageUri)
                        countDownLatch.countDown()
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    Log.d("logging_audio_auto", "provideImage:onLoadCleared")
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Log.d("logging_audio_auto", "provideImage: onLoadFailed")
                    // if the item cannot be found, provide a placeholder image to avoid leaving gaps
                    if (this@AutoImageProvider::countDownLatch.isInitialized) {
                        // The placeholder is stored under this item's imageId, so a failed load
                        // still yields an icon and still counts the latch down.
                        val tempImageUri = copyResourceImage("auto_placeholder.png", context, authority)
                        uriCache.putIfAbsent(imageId, tempImageUri)
                        countDownLatch.countDown()
                    }
                    super.onLoadFailed(errorDrawable)
                }
            })
        }
    }

    /**
     * An asset that was already copied is reused without being read again. The copy goes from
     * assets/images/fileName into the android-auto folder.
     */
    private fun copyResourceImage(fileName: String, context: Context, authority: String): Uri {
        // TODO: the function returns EMPTY on failure; a placeholder image might be better
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            ImageDirectory.createImageDirectory(context)
            val resourceFile =
                File(context.getExternalFilesDir(null), "/android-auto/$fileName")
            if (resourceFile.exists()) {
                Log.d("logging_audio_auto", "resources file exists; return existing uri")
                return buildContentUri(resourceFile, authority)
            }
            inputStream = context.assets.open("images/$fileName")
            resourceFile.createNewFile()
            outputStream = FileOutputStream(resourceFile.absolutePath)

            // write the inputStream to a FileOutputStream
            val buffer = ByteArray(1024)
            var read = inputStream!!.read(buffer)
            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            while (read > 0) {
                outputStream.write(buffer, 0, read)
                read = inputStream.read(buffer)
            }
            val resourcesFileUri = buildContentUri(resourceFile, authority)
            Log.d("logging_audio_auto", "finished providing resources image: $resourcesFileUri")
            return resourcesFileUri

        } catch (exception: IOException) {
            Log.e("logging_audio_auto", "error providing resources image: $exception")
        } finally {
            outputStream?.flush()
            outputStream?.close()
            inputStream?.close()
        }

        return Uri.EMPTY
    }

    /**
     * Returns Uri.EMPTY on any exception, which provideImages later maps to a null iconUri.
     */
    private fun writeBitmap(bitmap: Bitmap, imageId: String, context: Context, authority: String): Uri {
        // get the image file
        var outputStreamTemp: OutputStream? = null
        try {
            val imagesFolder =
                File(context.getExternalFilesDir(null), "/android-auto/$imageId.jpg")
            imagesFolder.createNewFile()
            Log.d("logging_audio_auto", "provideImage: file created: " + imagesFolder.absolutePath)
            outputStreamTemp = FileOutputStream(imagesFolder)

            // write the bitmap to the new file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStreamTemp)
            outputStreamTemp.flush()
            outputStreamTemp.close()

            // get the URI for the stored image
            return buildContentUri(imagesFolder, authority)


        } catch (exception: Exception) {
            Log.d("logging_audio_auto", "provideImage: exception compressing image!")
            exception.printStackTrace()
        } finally {
            outputStreamTemp?.close()
        }
        return Uri.EMPTY
    }

    /**
     * For unmounted storage or an empty list, the listener is called at once on the caller's
     * thread and no item is changed. Otherwise it is called from the IO dispatcher after all items
     * are resolved.
     */
    fun provideImages(mediaItemData: List<MediaItemModel>, autoImageListener: ImagesListener, context: Context, imageUriAuthority: String) {
        Log.d("logging_audio_auto", "provideImages: input mediaItemData.length == " + mediaItemData.size)
        val storageIsMounted = isStorageMounted()
        if (!storageIsMounted || mediaItemData.isEmpty()) {
            Log.e("logging_audio_auto", "Unable to provide images")
            autoImageListener.onImagesProvided()
            return
        }

        // asynchronously provide images for each medial item
        // then deliver results to the provided AutoImageListener
        scope.launch {

            // The latch is created before the first provideImage call, so every countDown in its
            // branches has a target. Its count is one per list item.
            countDownLatch = CountDownLatch(mediaItemData.size)
            // do work on IO thread
            withContext(Dispatchers.IO) {
                // load images into the cache
                for (item in mediaItemData) {
                    provideImage(item, context, imageUriAuthority)
                }

                // wait for images to be collected in the cache
                countDownLatch.await()
                Log.d("logging_audio_auto", "provideImages: output uris.length == " + uriCache.size)

                // insert the cache into the item list
                for (item in mediaItemData) {
                    val key = item.artist
                    if (key != null && uriCache.containsKey(key)) {
                        // Uri.EMPTY marks a failed copy or write. It becomes null so the item
                        // carries no unusable URI. Items whose key is absent keep their current
                        // iconUri.
                        item.iconUri = if (uriCache[key] == Uri.EMPTY) {
                            null
                        } else {
                            uriCache[key]
                        }
                    }
                }

                // broadcast images have been provided
                autoImageListener.onImagesProvided()
            }
        }
    }
}
