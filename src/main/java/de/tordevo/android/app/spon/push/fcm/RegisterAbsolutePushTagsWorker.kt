/*
 * Sends the push tags saved for this job to PushDeliveryApi as an absolute registration for an FCM
 * device token, with a 60-second limit on the call. The tags come from PushPreferences under a key
 * postfix passed in the input data. That entry is cleared after the attempt on both the success
 * path and the exception path. Any exception shows a registration-failed badge and fails the job,
 * and a timeout also closes the push connection.
 */
package de.tordevo.android.app.spon.push.fcm

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import de.tordevo.android.app.spon.R
import app.push.RegistrationPolicy
import app.push2.PushDeliveryApi
import app.session.PushPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class RegisterAbsolutePushTagsWorker(
    appContext: Context,
    params: WorkerParameters
): PushDeliveryWorker(appContext, params) {

    companion object {}

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        // Read before the try so the catch block can clear the same preference entry; a missing
        // postfix becomes the empty string.
        val keyPostFix = inputData.getString("shared_prefs_key_postfix") ?: ""

        try {
            Log.d("FCM_LOGGING", "RegisterAbsolutePushTagsWorker::doWork")
            val fcmDeviceToken = inputData.getString("fcm_device_token") ?: ""
            val toastBehavior = inputData.getString("toast_behavior") ?: "NEVER"
            // valueOf throws for any name that is not a RegistrationPolicy constant, so the catch
            // block handles it and the job fails.
            val toastBehaviorAsEnum = RegistrationPolicy.valueOf(toastBehavior)
            val pushTags = PushPreferences.getPushTagsForWorker(keyPostFix)

            Log.d("FCM_LOGGING", "worker retrieved ${pushTags.count()} tags from shared pref using key postfix $keyPostFix")

            var success = false
            withTimeout(60000L) {
                success = PushDeliveryApi.registerAbsolutePushTagsForDeviceToken(fcmDeviceToken, pushTags!!, toastBehaviorAsEnum)
            }

            // delete the push tag pref after the worker is done
            PushPreferences.setPushTagsForWorker(null, keyPostFix)

            Log.d("FCM_LOGGING", "RegisterAbsolutePushTagsWorker success == $success")

            if (success) Result.success() else Result.failure()
        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "RegisterAbsolutePushTagsWorker exception, returning false: $e")
            updateBadge(R.string.registration_failed)

            // close the push service connection after a timeout
            if (e is TimeoutCancellationException) PushDeliveryApi.closeConnection()

            PushPreferences.setPushTagsForWorker(null, keyPostFix)
            Result.failure()
        }
    }
}
