/*
 * A WorkManager coroutine worker that, when a stored boolean setting allows it, calls
 * PublicationDownloader.refreshPublications. It then tells the current activity, if that activity
 * implements OfferRequest, that publications changed. It reports success in every case.
 */
package de.tordevo.android.app.spon.offline_library

import activity.OfferRequest
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.tordevo.android.app.spon.application.MainApplication
import offline.PublicationDownloader
import app.analytics.PreferenceKeys

class DeleteOutdatedPublicationsWorker(
    appContext: Context,
    params: WorkerParameters
)
    : CoroutineWorker(appContext, params)
{

    /**
     * Runs only when an activity is current and not finishing; for an activity that is not an
     * OfferRequest, the safe cast yields null and nothing is called.
     */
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

    override suspend fun doWork(): Result {
        Log.d("offline_publication_tag","DeleteOutdatedPublicationsWorker::doWork")

        // The default of false means the worker skips deletion until the setting has been stored
        // as true.
        val allowTaskToRun = MainApplication.instance.dataStoreManager.getBoolean(
            PreferenceKeys.settingsKeyRegistry.outdatedPublicationsKey(),
            false, applicationContext)

        if (!allowTaskToRun)
        {
            Log.d("offline_publication_tag", "DeleteOutdatedPublicationsWorker " +
                    "is ignoring deletion task")
        }
        else
        {
            // The activity is refreshed only if refreshPublications returns normally; any
            // exception is logged and skips the refresh.
            try {
                PublicationDownloader.refreshPublications()
                refreshActivity()
            } catch (e: Exception) {
                Log.d("offline_publication_tag", "exception in DeleteOutdatedPublicationsWorker: $e")
            }
        }

        // Success is returned even when deletion was skipped or failed, so WorkManager does not
        // retry this run.
        return Result.success()
    }
}
