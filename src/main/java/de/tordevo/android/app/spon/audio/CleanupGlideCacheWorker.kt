package de.tordevo.android.app.spon.audio

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide

/** Empties Glide's disk cache of images (covers, teasers); scheduled weekly by the main screen. */
class CleanupGlideCacheWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Glide.get(applicationContext).clearDiskCache()
        return Result.success()
    }
}
