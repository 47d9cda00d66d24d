/*
 * Lets push-delivery workers run as a foreground service and update the launcher badge.
 * WorkManager asks getForegroundInfo for the notification to show when it runs the work in the
 * foreground. A fresh notification is built on each call and paired with a fixed id. Subclasses
 * may call updateBadge from any dispatcher.
 */
package de.tordevo.android.app.spon.push.fcm

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import badge.BadgeUpdater
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util2.AppInfo

/**
 * Base class to extend so it can run in a foreground service, when it runs.
 */
abstract class PushDeliveryWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * The title text comes from the app-wide instance's resources, while the builder and colour
     * use applicationContext. On Android 8 and later the notification only shows if a channel with
     * this id exists.
     */
    private fun createNotification(): Notification {
        val title = MainApplication.getInstance().getString(R.string.laziWorkerNotificationTitle)
        return NotificationCompat.Builder(applicationContext, "091_CHANNEL_ID_SERVICES").run {
            setSmallIcon(R.drawable.ic_notification_sponplus)
            setColor(ContextCompat.getColor(applicationContext, R.color.color_SPON_Orange))
            setContentTitle(title)
            setContentText("")
            setAutoCancel(true)
            build()
        }
    }

    companion object {
        // id of the notification shown while the worker runs in the foreground
        private const val FOREGROUND_NOTIFICATION_ID = 351711944
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // FOREGROUND_SERVICE_TYPE_DATA_SYNC is an API 29 constant, so the type is passed only on Q
        // and later; older devices get the two-argument form.
        return if (AppInfo.isQOrLater()) {
            ForegroundInfo(
                FOREGROUND_NOTIFICATION_ID, createNotification(),
                FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(FOREGROUND_NOTIFICATION_ID, createNotification())
        }
    }

    /**
     * Switches to the main dispatcher before calling BadgeUpdater, so workers running on IO can
     * use it, and suspends until the update returns.
     */
    suspend fun updateBadge(badgeNumber: Int) {
        withContext(Dispatchers.Main) {
            BadgeUpdater.updateBadge(MainApplication.getInstance(), badgeNumber)
        }
    }
}
