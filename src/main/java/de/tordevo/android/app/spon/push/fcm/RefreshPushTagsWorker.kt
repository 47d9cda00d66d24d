/*
 * Re-sends the push-tag subscriptions for the FCM token given in the work input through
 * PushDeliveryApi. The call runs on the IO dispatcher under a 60-second limit. The work succeeds
 * only if the call returns true. A false result, any exception or the timeout gives failure, and a
 * timeout also closes the API connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.push2.PushDeliveryApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RefreshPushTagsWorker(appContext: Context, params: WorkerParameters) :
        PushDeliveryWorker(appContext, params) {

    companion object {
        /**
         * Input-data key holding the device token; if it is absent, an empty string is sent
         * instead.
         */
        const val FCM_DEVICE_TOKEN = "fcm_device_token"
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {

            try {
                Log.d("FCM_LOGGING", "RefreshPushTagsWorker::doWork")

                // read the token from the input data, and then make the request
                val deviceToken = inputData.getString(FCM_DEVICE_TOKEN) ?: ""

                var success = false
                // 60 * 1000L is 60,000 ms; on expiry withTimeout throws
                // TimeoutCancellationException, which the catch below treats as a failure.
                withTimeout(60 * 1000L) {
                    success = PushDeliveryApi.refreshPushTagSubscriptions(deviceToken)
                }
                Log.d("FCM_LOGGING", "RefreshPushTagsWorker success == $success")

                if (success) {
                    Result.success()
                } else {
                    Result.failure()
                }
            } catch (e: Exception) {
                // any failure, including the timeout, makes the work fail
                Log.d("FCM_LOGGING", "RefreshPushTagsWorker exception, returning false: $e")
                // Other exceptions leave the connection open.
                if (e is TimeoutCancellationException) {
                    PushDeliveryApi.closeConnection()
                }
                Result.failure()
            }
        }
    }
}
