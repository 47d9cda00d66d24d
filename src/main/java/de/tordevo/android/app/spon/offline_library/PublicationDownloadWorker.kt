/*
 * A WorkManager coroutine worker that downloads one publication, named by the "download_url" and
 * "meta_url" input keys, while running in the foreground with an ongoing notification. doWork
 * first promotes itself to the foreground and posts an "ongoing" banner. Next it calls
 * PublicationDownloader.updatePublication. On success it posts a success banner, refreshes the
 * current activity and records a Crashlytics entry; otherwise it posts a failure banner. Each
 * banner goes through BannerNotifManager and is shown on the current activity if that activity
 * implements BannerDisplayer.
 */
package de.tordevo.android.app.spon.offline_library

import activity.OfferRequest
import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import banner.AnimationType
import banner.BannerDisplayer
import banner.BannerNotifManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import notification.BannerNotification
import offline.PublicationDownloader
import app.util2.AppInfo
import app.util2.DateUtils
import app.util2.StringUtils

class PublicationDownloadWorker(
    appContext: Context,
    params: WorkerParameters
)   : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Both getForegroundInfo branches use this id, so the foreground notification keeps the
         * same id whichever branch is taken.
         */
        private const val NOTIFICATION_ID = 681238457
    }

    /**
     * setOngoing(true) marks the notification as ongoing, so the user cannot swipe it away while
     * the worker is in the foreground. The content text is left empty.
     */
    private fun createNotification() : Notification
    {
        val notificationTitle = MainApplication.instance.getString(R.string.notificationtitle_publication)

        val builder = NotificationCompat.Builder(
            applicationContext, "081_CHANNEL_ID_OFFLINE_PUBLICATIONS")
                .setSmallIcon(R.drawable.ic_procon_vote_pro)
                .setColor(ContextCompat.getColor(applicationContext,R.color.bt_blue))
                .setContentTitle(notificationTitle)
                .setContentText("")
                .setOngoing(true)

        return builder.build()
    }

    /**
     * Stores a "type_download_failed" banner and shows it on a live BannerDisplayer activity. If
     * StringUtils.trimToTailLength returns null, the id becomes "defaultId".
     */
    private fun notifyDownloadFailed(downloadUrl: String, metaUrl: String) {

        var bannerId = StringUtils.trimToTailLength(downloadUrl)
        if (bannerId == null) {
            bannerId = "defaultId"
        }

        // The two URLs are joined with the "#xOx#" separator; for example, download "d" and meta
        // "m" give "downloadUrl=d#xOx#metaUrl=m".
        val additionalMetaData = "downloadUrl=$downloadUrl" + "#xOx#" + "metaUrl=$metaUrl"
        val bannerNotification = BannerNotification(
            bannerId, "type_download_failed", false, 0,
            additionalMetaData, DateUtils.currentTimeSeconds())

        BannerNotifManager.storeBanner(bannerNotification)

        if(MainApplication.instance.currentActivity != null &&
            !MainApplication.instance.currentActivity!!.isFinishing
        ) {
            val bannerDisplayer = MainApplication.instance.currentActivity as? BannerDisplayer

            bannerDisplayer?.showBanner(AnimationType.DEFAULT_ANIMATION,
                false, bannerId)
        }
    }

    /**
     * Unlike the failed and successful variants, this one uses insertBanner rather than
     * storeBanner and shows the banner with a null id.
     */
    private fun notifyDownloadOngoing(downloadUrl: String, metaUrl: String) {

        var bannerId = StringUtils.trimToTailLength(downloadUrl)
        if (bannerId == null) {
            bannerId = "defaultId"
        }

        val additionalMetaData = "downloadUrl=$downloadUrl" + "#xOx#" + "metaUrl=$metaUrl"
        val bannerNotification = BannerNotification(
            bannerId, "type_download_ongoing", false, 0,
            additionalMetaData, DateUtils.currentTimeSeconds())

        BannerNotifManager.insertBanner(bannerNotification)

        if(MainApplication.instance.currentActivity != null &&
            !MainApplication.instance.currentActivity!!.isFinishing
        ) {
            val bannerDisplayer = MainApplication.instance.currentActivity as? BannerDisplayer

            // null is a valid bannerId in this case
            bannerDisplayer?.showBanner(AnimationType.DEFAULT_ANIMATION,
                false, null)
        }
    }

    /**
     * Identical to notifyDownloadFailed except for the "type_download_successful" banner type.
     */
    private fun notifyDownloadSuccessful(downloadUrl: String, metaUrl: String) {

        var bannerId = StringUtils.trimToTailLength(downloadUrl)
        if (bannerId == null) {
            bannerId = "defaultId"
        }

        val additionalMetaData = "downloadUrl=$downloadUrl" + "#xOx#" + "metaUrl=$metaUrl"
        val bannerNotification = BannerNotification(
            bannerId, "type_download_successful", false, 0,
            additionalMetaData, DateUtils.currentTimeSeconds())

        BannerNotifManager.storeBanner(bannerNotification)

        if(MainApplication.instance.currentActivity != null &&
            !MainApplication.instance.currentActivity!!.isFinishing
        ) {
            val bannerDisplayer = MainApplication.instance.currentActivity as? BannerDisplayer

            bannerDisplayer?.showBanner(AnimationType.DEFAULT_ANIMATION,
                false, bannerId)
        }
    }

    private fun refreshActivity()
    {
        if ((MainApplication.instance.currentActivity != null) &&
            (!MainApplication.instance.currentActivity!!.isFinishing))
        {
            val offerRequest : OfferRequest? =
                (MainApplication.instance.currentActivity as? OfferRequest)

            offerRequest?.onPublicationsChanged()
        }
    }

    /**
     * The order matters: the ongoing banner is posted before the download starts, and the success
     * or failure banner is posted only after updatePublication returns or throws.
     */
    override suspend fun doWork(): Result {
        Log.d("offline_publication_tag", "PublicationDownloadWorker::doWork")

        try {
            // If promotion to the foreground throws IllegalStateException, the error is logged and
            // the download still runs, just without foreground status.
            setForeground(getForegroundInfo())
        } catch (exception: IllegalStateException) {
            Log.e("logging_audio","Failed to set PublicationDownloadWorker to foreground: $exception")
        }

        // Missing input keys become empty strings, which are still passed to the downloader and
        // the banners.
        val downloadUrl = inputData.getString("download_url")?:""
        val metaUrl = inputData.getString("meta_url")?:""

        notifyDownloadOngoing(downloadUrl, metaUrl)

        var success = false

        // On an exception, success stays false and the downloader's streams are closed before the
        // failure path runs.
        try {
            success = PublicationDownloader.updatePublication(downloadUrl, metaUrl)
        } catch (e: Exception) {
            PublicationDownloader.closeStreams()
            Log.e("offline_publication_tag", "exception during publication download and storage: $e")
        }

        if (success) {
            notifyDownloadSuccessful(downloadUrl, metaUrl)
            refreshActivity()
            FirebaseCrashlytics.getInstance().recordException(Throwable("Publication download successful: $downloadUrl"))
        } else {
            notifyDownloadFailed(downloadUrl, metaUrl)
        }

        // Success is returned even after a failed download, so WorkManager does not retry; the
        // failure is reported only through the banner.
        return Result.success()
    }

    /**
     * Passes the data-sync foreground service type only when AppInfo.supportsForegroundServiceType
     * reports support; otherwise it uses the two-argument constructor.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        if (AppInfo.supportsForegroundServiceType()) {
            ForegroundInfo(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        else {
            ForegroundInfo(NOTIFICATION_ID, createNotification())
        }
}
