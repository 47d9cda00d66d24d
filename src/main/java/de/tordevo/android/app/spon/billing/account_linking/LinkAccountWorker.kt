/*
 * Links the current purchases to an account in a background job. It reads the purchases from
 * PurchaseRegistry and a token from PushPreferences, sends both to PlenigoApiManager, and stores
 * the outcome in ResultStore. If data is missing, the job skips linking and only logs. While
 * running in the foreground, it shows an ongoing notification.
 */
package de.tordevo.android.app.spon.billing.account_linking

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
import app.billing.PlenigoApiManager
import app.billing.PurchaseRegistry
import app.session.PushPreferences
import app.util2.AppInfo
import app.util2.StringUtils
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import ui.feedback.ResultStore

class LinkAccountWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object{ }

    override suspend fun doWork(): Result {
        Log.d("In_App_Purchase_Logging", "LinkAccountWorker::doWork");
        val activePurchases = PurchaseRegistry.INSTANCE.getPurchases()
        val accessToken = PushPreferences.getPrimaryValue()

        // Linking runs only when there is at least one purchase and the token check passes, so the
        // remote call never gets an empty list or a blank token.
        if(activePurchases == null || activePurchases.isEmpty()
            || StringUtils.isNullOrEmpty(accessToken)) {
            // The token itself is never written to the log.
            Log.e("In_App_Purchase_Logging", "Skipping linking of purchases due to inconsistent data: activePurchases == $activePurchases, accessToken == ${if (accessToken.isNullOrEmpty()) accessToken else "<redacted>"}")

        } else {
            val purchaseLinkedSuccessfully =
                PlenigoApiManager().addPurchases(activePurchases, accessToken!!)
            // The result of addPurchases is only recorded here, not turned into the worker's
            // Result.
            ResultStore.instance.recordResult(purchaseLinkedSuccessfully)
        }
        Log.d("In_App_Purchase_Logging", "LinkAccountWorker::success");
        // Both branches end here, so a skipped or unsuccessful link still finishes as
        // Result.success and WorkManager does not schedule a retry.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Start a foreground service with a Worker.
        val id = 271366511
        // The data-sync service type is passed only when AppInfo reports support for it; otherwise
        // the two-argument constructor is used.
        return if (AppInfo.supportsForegroundServiceType()) {
            ForegroundInfo(id, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id, buildNotification())
        }
    }

    /**
     * Builds an ongoing notification with the services channel title and empty body text, posted
     * on the fixed services channel id.
     */
    private fun buildNotification(): Notification {
        val name = MainApplication.getInstance().getString(R.string.notification_channel_title_services)
        val builder = NotificationCompat.Builder(applicationContext, "091_CHANNEL_ID_SERVICES")
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(ContextCompat.getColor(applicationContext, R.color.notification))
            .setContentTitle(name)
            .setContentText("")
            .setOngoing(true)

        val result:Notification = builder.build()
        return result
    }
}
