/*
 * Asks PushDeliveryApi to register the default push tags for the FCM device token given in the
 * input data, with 60 seconds allowed for the call. A false answer fails the job and does nothing
 * else. An exception fails it after moving the push update timestamp forward, and a timeout also
 * closes the push connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.push2.PushDeliveryApi
import app.session.PushPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegisterDefaultPushTagsWorker(
    appContext: Context,
    params: WorkerParameters
): PushDeliveryWorker(appContext, params) {

    companion object {}

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d("FCM_LOGGING", "RegisterDefaultPushTagsWorker::doWork")

            val fcmDeviceToken = inputData.getString("fcm_device_token") ?: ""

            var success = false
            withTimeout(60000L) {
                success = PushDeliveryApi.registerDefaultPushTagsForDeviceToken(fcmDeviceToken)
            }

            Log.d("FCM_LOGGING", "RegisterDefaultPushTagsWorker success == $success")
            if (success) Result.success() else Result.failure()

        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "RegisterDefaultPushTagsWorker exception, returning false: $e")

            // Stores a time 120000 ms (two minutes) after now as the push update timestamp.
            PushPreferences.setPushUpdateTimestamp(System.currentTimeMillis() + 120000L)

            // close the push service connection after a timeout
            if (e is TimeoutCancellationException) PushDeliveryApi.closeConnection()
            Result.failure()
        }
    }
}
