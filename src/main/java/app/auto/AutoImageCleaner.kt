/*
 * Frees space in the app's external android-auto image folder. cleanupAutoImageFolder switches to
 * the IO dispatcher and calls exceedsSizeLimit, which sums the sizes of the folder's top-level
 * files. When that total is over the limit, or forceCleanup is set, it calls deleteUnusedImages,
 * which deletes every entry that isPlaceholderIcon rejects. Both helpers log any IOException and
 * do not rethrow it.
 */
package app.auto

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AutoImageCleaner {
    private fun deleteUnusedImages(context: Context) {
        try {
            val androidAutoFolder = File(context.getExternalFilesDir(null), "android-auto")
            if (androidAutoFolder.exists()) {
                androidAutoFolder.listFiles()?.let {
                    for (file in it) {
                        if (!AutoPlaceholderChecker.INSTANCE.isPlaceholderIcon(file.path)) {
                            file.delete()
                        }
                    }
                }
                Log.d("logging_audio_auto", "AutoImagesFileHandler deleted Android Auto image files.")
            }
        } catch (exception: IOException) {
            Log.d("logging_audio_auto", "Error when trying to delete auto image files: $exception")
        }
    }

    private fun exceedsSizeLimit(context: Context): Boolean {
        // The check is strictly greater than: a total of 20,000,001 bytes triggers clean-up, but
        // exactly 20,000,000 does not.
        val fixedLimitInBytes = 20000000 // image folder should not exceed roughly 20Mb
        var totalSize: Long = 0
        try {
            val folder = File(context.getExternalFilesDir(null), "android-auto")
            if (folder.exists()) {
                // If listFiles returns null, nothing is logged and the method falls through to
                // return false.
                folder.listFiles()?.let {
                    for (file in it) {
                        if (file.isFile) {
                            totalSize += file.length()
                        }
                    }
                    Log.d("logging_audio_auto", "AutoImagesFileHandler found folder size of $totalSize bytes.")
                    return totalSize > fixedLimitInBytes
                }
            }
        } catch (exception: IOException) {
            Log.d("logging_audio_auto", "exception when trying to calculate Auto image folder size: $exception")
        }
        return false
    }

    suspend fun cleanupAutoImageFolder(forceCleanup: Boolean, context: Context) {
        Log.d("logging_audio_auto", "cleanupAutoImageFolder")
        // perform work on IO thread; returns when the clean-up is done
        withContext(Dispatchers.IO) {

            // exceedsSizeLimit is evaluated first, so the folder size is computed and logged even
            // when forceCleanup is true.
            if (exceedsSizeLimit(context) || forceCleanup) {
                deleteUnusedImages(context)
            }
        }
    }
}
