package app.push2

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.push.RegistrationPolicy
import app.session.PushPreferences
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.push.fcm.RefreshFcmTokenWorker
import de.tordevo.android.app.spon.push.fcm.RefreshPushTagsWorker
import de.tordevo.android.app.spon.push.fcm.RegisterAbsolutePushTagsWorker
import de.tordevo.android.app.spon.push.fcm.RegisterDefaultPushTagsWorker
import de.tordevo.android.app.spon.push.fcm.RegisterRelativePushTagsWorker
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The one place that hands the device's push topics to the push API: it enqueues the tag workers
 * with the device's FCM token.
 */
object PushTagManager {
    private const val TOKEN_WORK = "push_token_work"
    private const val TAGS_WORK = "push_tags_work"
    private const val PERIODIC_SYNC_WORK = "push_periodic_sync_work"

    private val workManager get() = WorkManager.getInstance(MainApplication.instance)

    private fun token(): String = PushPreferences.getC2dmToken() ?: ""

    private inline fun <reified W : ListenableWorker> request(input: Data, delayMs: Long = 0L): OneTimeWorkRequest {
        val builder = OneTimeWorkRequest.Builder(W::class.java).setInputData(input)
        if (delayMs > 0) {
            builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        } else {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        return builder.build()
    }

    /**
     * On the first token the app ever gets, registers the default topics (minus the opt-outs and
     * plus the topics chosen in the onboarding) for it. Returns whether it did.
     */
    fun registerInitialDefaultTagsIfPending(token: String): Boolean {
        if (!PushPreferences.hasSeenFcmToken()) {
            PushPreferences.markFcmTokenSeen()
            PushPreferences.setPushInitialDefaultTagsPending(true)
        }
        if (!PushPreferences.isPushInitialTagsPending()) return false
        PushPreferences.setC2dmToken(token)
        PushPreferences.setPushInitialDefaultTagsPending(false)
        workManager.enqueueUniqueWork(
            TOKEN_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
            request<RegisterDefaultPushTagsWorker>(Data.Builder().putString("fcm_device_token", token).build()),
        )
        return true
    }

    /** Moves the device's topics from the token it had to the new one, or re-reads them if the token is the same. */
    fun syncPushTagsForToken(token: String) {
        val previousToken = token()
        val work = if (previousToken == token) {
            request<RefreshPushTagsWorker>(Data.Builder().putString(RefreshPushTagsWorker.FCM_DEVICE_TOKEN, token).build())
        } else {
            request<RefreshFcmTokenWorker>(Data.Builder().putString(RefreshFcmTokenWorker.PREV_TOKEN, previousToken).build())
        }
        workManager.enqueueUniqueWork(TOKEN_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }

    /** Makes [tagSourceIds] the device's whole set of topics. */
    fun syncPushTagsForSourceIds(tagSourceIds: List<String>, policy: RegistrationPolicy) {
        val postfix = UUID.randomUUID().toString()
        PushPreferences.setPushTagsForWorker(tagSourceIds, postfix)
        val input = Data.Builder()
            .putString("fcm_device_token", token())
            .putString("toast_behavior", policy.name)
            .putString("shared_prefs_key_postfix", postfix)
            .build()
        workManager.enqueueUniqueWork(TAGS_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request<RegisterAbsolutePushTagsWorker>(input))
    }

    /** Subscribes ([subscribe]) or unsubscribes one topic. */
    fun registerRelativePushTag(tag: String, subscribe: Boolean, policy: RegistrationPolicy) {
        val input = Data.Builder()
            .putString("fcm_device_token", token())
            .putStringArray("tag_source_ids", arrayOf(tag))
            .putString("operation", if (subscribe) "REG" else "UREG")
            .putString("toast_behavior", policy.name)
            .build()
        workManager.enqueueUniqueWork(TAGS_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request<RegisterRelativePushTagsWorker>(input))
    }

    /** The developers' test topic. */
    fun toggleTestTagSubscription(subscribe: Boolean) {
        registerRelativePushTag("test_tag", subscribe, RegistrationPolicy.FAILURE_ONLY)
    }

    /** The topics chosen in the onboarding (true) and turned off there (false) go with the next default registration. */
    fun applyTags(tags: Map<String, Boolean>) {
        PushPreferences.setPendingOnboardingTags(tags.filterValues { it }.keys.toList())
        PushPreferences.setPendingNotToBeSubscribedTags(tags.filterValues { !it }.keys.toList())
        val token = token()
        if (token.isNotEmpty()) {
            workManager.enqueueUniqueWork(
                TOKEN_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
                request<RegisterDefaultPushTagsWorker>(Data.Builder().putString("fcm_device_token", token).build()),
            )
        }
    }

    fun isPeriodicSyncScheduled(): Boolean =
        workManager.getWorkInfosForUniqueWork(PERIODIC_SYNC_WORK).get().any { !it.state.isFinished }

    /**
     * Schedules the next sync with the push API when it is due: a token refresh (every 30 days),
     * else the registration of the default topics (every 6 hours, sooner after a failure).
     */
    fun schedulePeriodicSync() {
        val token = token()
        if (token.isEmpty()) return
        val now = System.currentTimeMillis()
        val work = if (now >= PushPreferences.getFcmTokenRefreshTimestamp()) {
            request<RefreshFcmTokenWorker>(Data.Builder().putString(RefreshFcmTokenWorker.PREV_TOKEN, token).build())
        } else {
            request<RegisterDefaultPushTagsWorker>(
                Data.Builder().putString("fcm_device_token", token).build(),
                PushPreferences.getPushUpdateTimestamp() - now,
            )
        }
        workManager.enqueueUniqueWork(PERIODIC_SYNC_WORK, ExistingWorkPolicy.KEEP, work)
    }
}
