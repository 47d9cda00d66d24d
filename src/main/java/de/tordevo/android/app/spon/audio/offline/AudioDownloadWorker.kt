/*
 * Downloads the audio files waiting in the database as a WorkManager job that runs in the
 * foreground with a data-sync notification. doWork first tries to promote itself to the
 * foreground, then loads the pending audios from the DAO, maps each one to an AudioSource made of
 * its id and download URL, and passes the list to downloadAll. downloadAll downloads the items one
 * after another and broadcasts each result inside the app so the UI can show progress. It shows a
 * failure banner once if any item failed or an exception stopped the loop.
 */
package de.tordevo.android.app.spon.audio.offline

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import banner.AnimationType
import banner.BannerDisplayer
import banner.BannerNotifManager
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.audio.database.AudioEntity
import de.tordevo.android.app.spon.audio.database.DownloadState
import de.tordevo.android.app.spon.database.AppDatabase
import audio.download.AudioDownloadInfo
import audio.download.AudioDownloader
import audio.download.AudioSource
import notification.BannerNotification
import app.analytics.PreferenceKeys
import app.util2.AppInfo
import app.util2.DateUtils
import app.util2.StringUtils

class AudioDownloadWorker : CoroutineWorker {

    constructor(appContext: Context, params: WorkerParameters) : super(appContext, params)

    /**
     * Called from the framework
     */
    override suspend fun doWork(): Result {
        Log.d("logging_audio", "AudioDownloadWorker::doWork")
        // WorkManager throws IllegalStateException when the foreground cannot be started, for
        // example from the background on newer Android versions. The exception is only logged, so
        // the downloads still run, just without foreground status.
        try {
            // set as foreground while downloading the files
            setForeground(getForegroundInfo())
        } catch (ex: IllegalStateException) {
            Log.e("logging_audio", "Failed to set AudioDownloadWorker to foreground: $ex")
        }

        // Only the audios waiting for their download (IN_PROGRESS) are fetched.
        val audioDao = AppDatabase.getInstance(MainApplication.getInstance()).audioDao()
        val audios = audioDao.getPendingAudios()
        val items = audios.toDownloadItems()
        downloadAll(items)

        Log.d("logging_audio", "AudioDownloadWorker::success")
        // Success is returned even when downloads failed, so WorkManager never retries this work.
        // Failures reach the user only through the banner and the per-item broadcasts.
        return Result.success()
    }

    /**
     * Called from the framework
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Passes the data-sync service type only where the platform supports it; older platforms
        // get the two-argument form. The id is fixed and differs from the one
        // DeleteOutdatedAudiosWorker uses.
        return if (AppInfo.supportsForegroundServiceType()) {
            ForegroundInfo(
                126684578,
                createNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(
                126684578,
                createNotification()
            )
        }
    }

    /**
     * Creates the notification shown while the worker runs in the foreground.
     */
    private fun createNotification(): Notification {
        val title = MainApplication.getInstance().getString(R.string.download_new_articles)
        val color = ContextCompat.getColor(applicationContext, R.color.text_color_accent)
        // setOngoing keeps the notification from being dismissed while the worker runs. The empty
        // content text leaves only the title visible.
        val builder = NotificationCompat.Builder(applicationContext, "081_CHANNEL_ID_OFFLINE_PUBLICATIONS")
                .setSmallIcon(R.drawable.ic_spiegel_icon_notification_status_bar)
                .setColor(color)
                .setContentTitle(title)
                .setContentText("")
                .setOngoing(true)
        return builder.build()
    }

    /**
     * This function uses the AudioDownloader to do the download. Some small meta tasks are done
     * before and after the download is done.
     */
    private suspend fun downloadAll(items: List<AudioSource>) {
        // Failures are collected here so that a loop with several failed items still raises only
        // one banner after it ends.
        var errorOccurred = false
        try {
            for (item in items) {
                val state = AudioDownloader.downloadAudio(item)
                Log.d("logging_audio", "download result == ${state.isEnabled} for ${item.audioId}")
                // isEnabled on the result is the only success signal. For example, three items
                // with results true, false, true broadcast FINISHED, ERROR, FINISHED and then show
                // one banner.
                val audioDownloadState: DownloadState = if (state.isEnabled) DownloadState.FINISHED else DownloadState.ERROR
                broadcastDownloadStatus(item.audioId, audioDownloadState, state.queueSize)
                if (audioDownloadState == DownloadState.ERROR) {
                    errorOccurred = true
                }
            }
            if (errorOccurred) {
                notifyDownloadFailed()
            }
        } catch (ex: Exception) {
            // on any error, close the streams and mark the download as failed
            AudioDownloader.closeStreams()
            // The first exception ends the loop, so later items are neither attempted nor
            // broadcast. The persistent error flag is written only on this path, not for items
            // that merely returned a failed state.
            val dataStoreManager = MainApplication.getInstance().dataStoreManager
            val downloadErrorKey = PreferenceKeys.downloadErrorKey()
            dataStoreManager.putBoolean(downloadErrorKey, true, applicationContext)
            notifyDownloadFailed()
            Log.e("logging_audio", "exception during audio download and storage: $ex")
        }
    }

    /**
     * Sends the status of an audio download to the UI to update its progress
     */
    private fun broadcastDownloadStatus(articleId: String, status: DownloadState, queueSize: Int) {
        // Receivers must register for this exact action string. LocalBroadcastManager delivers the
        // intent only within this app's process.
        val intent = Intent("AUDIO_PLAYLIST_INTENT_ACTION")
        val audioDownloadInfo = AudioDownloadInfo(articleId, status, queueSize)
        intent.putExtra(MainApplication.getInstance().updateAudioDownloadStateExtraKey, audioDownloadInfo)
        LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent)
    }

    /**
     * Stores a banner and displays it in the UI (if visible) if the download of an audio file has failed
     */
    private fun notifyDownloadFailed() {
        // The random id ties the stored banner to the showBanner call below, so the banner just
        // inserted is the one displayed.
        val id = StringUtils.INSTANCE.randomString(20)
        val bannerInstance = BannerNotification(
            id,
            "type_audios_download_failed",
            false,
            0,
            "",
            DateUtils.currentTimeSeconds()
        )
        BannerNotifManager.insertBanner(bannerInstance)
        val app = MainApplication.getInstance()
        val currentActivity = app.currentActivity
        // The banner is already stored at this point. It is shown immediately only if a live
        // activity exists; otherwise it stays stored.
        if (currentActivity == null || currentActivity.isFinishing) {
            return
        }
        val bannerDisplayer = app.currentActivity
        // Activities that do not implement BannerDisplayer leave the stored banner undisplayed.
        if (bannerDisplayer is BannerDisplayer) {
            bannerDisplayer.showBanner(AnimationType.DEFAULT_ANIMATION, false, id)
        }
    }

    /**
     * Converts all currently offline available audios to download items
     */
    private fun List<AudioEntity>.toDownloadItems(): List<AudioSource> {
        // Produces one AudioSource per entity, in DAO order. An empty list means downloadAll
        // downloads nothing and shows no banner.
        val items = ArrayList<AudioSource>()
        for (audio in this) {
            items.add(AudioSource(audio.audioId, audio.downloadUrl))
        }
        return items
    }
}
