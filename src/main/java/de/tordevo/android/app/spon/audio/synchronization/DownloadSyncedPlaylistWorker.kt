/*
 * Runs playlist download synchronization as a WorkManager coroutine worker that can be promoted to
 * a foreground service. getForegroundInfo supplies an ongoing notification built by
 * createNotification, and adds the data-sync service type where AppInfo reports support for it.
 * doWork returns a failure result without syncing while AudioService is running. Otherwise it
 * calls PlaylistStateSync.synchronizePlaylists and reports success once that call returns.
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
import app.audio.AudioService
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import playlistsync.PlaylistStateSync
import app.util2.AppInfo

class DownloadSyncedPlaylistWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Builds a fresh ongoing notification on each call, titled with the playlist-sync string and
     * with empty text. On Android 8 and later the named channel must already exist for it to show.
     */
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

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // From Android 10 on, the data-sync foreground service type is passed.
        if (AppInfo.supportsForegroundServiceType()) {
            return ForegroundInfo(
                234176395, createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }
        // Older systems get the same notification id, without a service type.
        return ForegroundInfo(234176395, createNotification())
    }

    override suspend fun doWork(): Result {
        Log.d("playlist_sync_logging", "DownloadSyncedPlaylistWorker::doWork")

        if (AudioService.isRunning()) {
            Log.d(
                "playlist_sync_logging",
                "Skipping DownloadSyncedPlaylistWorker because AudioService is running."
            )
            // A failure result ends this run without a retry, so no download happens while the
            // audio service runs.
            return Result.failure()
        }

        val playlistStateSync = PlaylistStateSync
        // Runs inside doWork's coroutine, so success is logged and returned only after the sync
        // call returns.
        playlistStateSync.synchronizePlaylists()

        Log.d("playlist_sync_logging", "DownloadSyncedPlaylistWorker::success")
        return Result.success()
    }
}
