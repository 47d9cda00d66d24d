package de.tordevo.android.app.spon.audio.auto

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.auto.AutoImageCleaner
import de.tordevo.android.app.spon.application.MainApplication
import app.audio.AudioService
import app.analytics.PreferenceKeys

/**
 * Cleans up the stored auto images. A complete deletion is done once the stored due time
 * has passed, after which the next due time is stored.
 */
class CleanupAutoImagesWorker : CoroutineWorker {

    constructor(appContext: Context, params: WorkerParameters)
            : super(appContext, params)

    /**
     * Called from the framework
     */
    override suspend fun doWork(): Result {
        Log.d("logging_audio_auto", "CleanupAutoImagesWorker::doWork")
        // While AudioService is running the cleanup is skipped; retry() lets WorkManager
        // reschedule this run with its backoff instead of dropping it.
        if (AudioService.isRunning()) {
            Log.d("logging_audio_auto", "CleanupAutoImagesWorker encountered running AudioService -> scheduling retry")
            return Result.retry()
        }

        try {
            // This stores the next due time before the cleanup runs, so if the cleanup throws, the
            // full deletion is not repeated until the next due time.
            val deleteCompleteCache = isDeletionDue()
            AutoImageCleaner.cleanupAutoImageFolder(deleteCompleteCache, applicationContext)
        } catch (ex: Exception) {
            Log.e("logging_audio_auto", "exception in CleanupAutoImagesWorker: $ex")
        }
        // Success is returned even when the cleanup threw, so a failed cleanup is only logged and
        // never retried.
        return Result.success()
    }

    /**
     * Is it time for the complete deletion?
     */
    private suspend fun isDeletionDue(): Boolean {
        val now = System.currentTimeMillis()
        val dataStoreManager = MainApplication.getInstance().dataStoreManager
        val lastDeletionCheckKey = PreferenceKeys.lastDeletionCheckKey()
        val lastDeletionCheckTs = dataStoreManager.getLong(lastDeletionCheckKey, 0L, applicationContext)

        // The stored value is the next due time, and 0 means nothing is stored yet. A first run
        // stores now + 14 days and returns false, and only a later run past that time deletes the
        // whole cache.
        val isDeletionDue = (lastDeletionCheckTs >= 1 && lastDeletionCheckTs < now)

        // store the next check time if deletion is due or the default has not been overwritten yet
        if (isDeletionDue || lastDeletionCheckTs == 0L) {
            // 14 days
            val nextDeletionCheckTs = now + 1209600000L
            dataStoreManager.putLong(lastDeletionCheckKey, nextDeletionCheckTs, applicationContext)
        }
        Log.d("logging_audio_auto", "is complete deletion due? $isDeletionDue")
        return isDeletionDue
    }
}
