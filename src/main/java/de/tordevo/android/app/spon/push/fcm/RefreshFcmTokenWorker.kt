/*
 * Fetches the current Firebase Cloud Messaging token, stores it, and asks PushDeliveryApi to move
 * push-tag subscriptions from the previous token in the work input to the new one. The work runs
 * on the IO dispatcher. It reports success only when a non-empty token was obtained and the
 * relocation returned true within 60 seconds. Any exception gives failure, and a timeout also
 * closes the API connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.push2.PushDeliveryApi
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.session.PushPreferences
import app.util2.StringUtils

class RefreshFcmTokenWorker(appContext: Context, params: WorkerParameters) :
    PushDeliveryWorker(appContext, params) {

    companion object {
        const val PREV_TOKEN = "previous_token"
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {

            try {
                Log.d("FCM_LOGGING", "RefreshFcmTokenWorker::doWork")

                // A missing key falls back to an empty string, which is passed on as is.
                val previousToken = inputData.getString(PREV_TOKEN) ?: ""

                val freshToken = Firebase.messaging.token.await()
                var success = false

                if (StringUtils.isNullOrEmpty(freshToken))
                    success = false
                else {
                    // The token is saved before relocation, so it stays stored even if relocation
                    // fails or times out.
                    PushPreferences.setC2dmToken(freshToken)
                    // 60 * 1000L is 60,000 ms; on expiry withTimeout throws
                    // TimeoutCancellationException, an Exception, so the catch below handles it.
                    withTimeout(60 * 1000L) {
                        success = PushDeliveryApi.relocatePushTagSubscriptions(
                            freshToken,
                            previousToken,
                        )
                    }
                }

                Log.d(
                    "FCM_LOGGING",
                    "RefreshFcmTokenWorker success == $success",
                )

                if (success) {
                    Result.success()
                } else {
                    Result.failure()
                }
            } catch (e: Exception) {
                // any failure, including the timeout, makes the work fail
                Log.d("FCM_LOGGING", "RefreshFcmTokenWorker exception, returning false: $e")
                // Only a timeout closes the connection; other exceptions leave it as it is.
                if (e is TimeoutCancellationException) {
                    PushDeliveryApi.closeConnection()
                }
                Result.failure()
            }
        }
    }
}
