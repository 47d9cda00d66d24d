/*
 * Uploads the local playlist state as a WorkManager coroutine worker that can run in the
 * foreground. Its notification and foreground info are built the same way as in the download
 * worker, under a notification id of its own. doWork calls PlaylistStateSync.uploadLocalState
 * without checking AudioService and returns success once the call returns.
 */
package de.tordevo.android.app.spon.audio.synchronization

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
import playlistsync.PlaylistStateSync
import app.util2.AppInfo

class UploadSyncedPlaylistWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    private fun createNotification(): Notification {
        val title = MainApplication.getInstance().getString(R.string.playlist_sync_title)
        val channelId = "081_CHANNEL_ID_OFFLINE_PUBLICATIONS"
        val builder = NotificationCompat.Builder(applicationContext, channelId)
        builder
            .setSmallIcon(R.drawable.app_icon_static)
            .setColor(ContextCompat.getColor(applicationContext, R.color.spon_accent))
            .setContentTitle(title)
            .setContentText("")
            .setOngoing(true)
        return builder.build()
    }

    /**
     * The data-sync service type is passed only where AppInfo reports support, and both branches
     * use the same notification id.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // From Android 10 on, the data-sync foreground service type is passed.
        if (AppInfo.supportsForegroundServiceType()) {
            return ForegroundInfo(
                217683487, createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }
        return ForegroundInfo(217683487, createNotification())
    }

    override suspend fun doWork(): Result {
        Log.d("playlist_sync_logging", "UploadSyncedPlaylistWorker::doWork")

        val playlistStateSync = PlaylistStateSync
        // Success is returned as soon as the upload call returns, and this method never produces a
        // failure or retry result itself.
        playlistStateSync.uploadLocalState()

        Log.d("playlist_sync_logging", "UploadSyncedPlaylistWorker::success")
        return Result.success()
    }
}
