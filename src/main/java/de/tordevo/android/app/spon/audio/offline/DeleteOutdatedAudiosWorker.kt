/*
 * Deletes outdated audio files as a WorkManager job by delegating to
 * AudioPlaylistRepository.deleteOldAudioFiles. doWork never calls setForeground itself, so
 * getForegroundInfo and its notification are used only when WorkManager asks for them, such as for
 * expedited work on older platforms. Any exception is logged and the job still reports success, so
 * a failed cleanup is never retried.
 */
package de.tordevo.android.app.spon.audio.offline

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import app.audio.session.AudioPlaylistRepository
import app.util2.AppInfo

class DeleteOutdatedAudiosWorker : CoroutineWorker {

    constructor(appContext: Context, params: WorkerParameters) : super(appContext, params)

    /**
     * Called from the framework
     */
    override suspend fun doWork(): Result {
        Log.d("logging_audio", "DeleteOutdatedAudiosWorker::doWork")
        try {
            // Exceptions are logged at debug level, not as errors, and the result below is success
            // either way.
            AudioPlaylistRepository.deleteOldAudioFiles()
        } catch (ex: Exception) {
            Log.d("logging_audio", "exception in DeleteOutdatedAudiosWorker: $ex")
        }
        return Result.success()
    }

    /**
     * Called from the framework
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The fixed id differs from AudioDownloadWorker's, so each worker has its own
        // notification. The data-sync type is added only where the platform supports it.
        return if (AppInfo.supportsForegroundServiceType()) {
            ForegroundInfo(
                473645649,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(
                473645649,
                createNotification()
            )
        }
    }

    /**
     * Creates the notification shown while the worker runs in the foreground.
     */
    private fun createNotification(): Notification {
        val title = MainApplication.getInstance().getString(R.string.delete_outdated_publications)
        val color = ContextCompat.getColor(applicationContext, R.color.text_color_accent)
        // Uses the same offline-publications channel as the download worker; only the title
        // differs.
        val builder = NotificationCompat.Builder(applicationContext, "081_CHANNEL_ID_OFFLINE_PUBLICATIONS")
                .setSmallIcon(R.drawable.ic_spiegel_icon_notification_status_bar)
                .setColor(color)
                .setContentTitle(title)
                .setContentText("")
                .setOngoing(true)
        return builder.build()
    }


}
