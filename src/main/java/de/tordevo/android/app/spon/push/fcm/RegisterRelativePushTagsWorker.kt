/*
 * Registers or unregisters relative push tags, named by tag source ids, for an FCM device token.
 * The operation, the ids and the toast behavior all come from the input data. The PushDeliveryApi
 * call runs under a 60-second timeout, and a timeout closes the push connection. Any exception
 * shows a registration-failed badge and fails the job.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import de.tordevo.android.app.spon.R
import app.push.RegistrationPolicy
import app.push2.PushDeliveryApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegisterRelativePushTagsWorker(
    appContext: Context,
    params: WorkerParameters
): PushDeliveryWorker(appContext, params) {

    companion object {}

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d("FCM_LOGGING", "RegisterRelativePushTagsWorker::doWork")
            val fcmDeviceToken = inputData.getString("fcm_device_token") ?: ""
            // When no id array was supplied this stays null. The call inside the timeout is then
            // skipped, success stays false and the job fails.
            val tagSourceIds = inputData.getStringArray("tag_source_ids")?.toList()
            val operation = inputData.getString("operation") ?: "REG"
            val toastBehavior = inputData.getString("toast_behavior") ?: "NEVER"
            // An unknown name makes valueOf throw, so the catch block handles it.
            val toastBehaviorAsEnum = RegistrationPolicy.valueOf(toastBehavior)

            var success = false
            withTimeout(60000L) {

                tagSourceIds?.let {
                    // Only the exact string UREG unregisters; the default REG or any other value
                    // registers.
                    success = if (operation == "UREG") {
                        PushDeliveryApi.unregisterRelativePushTagsForDeviceToken(fcmDeviceToken, it, toastBehaviorAsEnum)
                    } else {
                        PushDeliveryApi.registerRelativePushTagsForDeviceToken(fcmDeviceToken, it, toastBehaviorAsEnum)
                    }
                }

            }

            Log.d("FCM_LOGGING", "RegisterRelativePushTagsWorker success == $success")
            if (success) Result.success() else Result.failure()

        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "RegisterRelativePushTagsWorker exception, returning false: $e")
            updateBadge(R.string.registration_failed)

            // close the push service connection after a timeout
            if (e is TimeoutCancellationException) PushDeliveryApi.closeConnection()
            Result.failure()
        }
    }
}
