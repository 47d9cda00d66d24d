/*
 * Suspends while handing value, the activity and PreferenceKeys.stringSetKey to the application's
 * dataStoreManager.addToStringSet.
 */
package de.tordevo.android.app.spon.activities

import de.tordevo.android.app.spon.application.MainApplication
import app.analytics.PreferenceKeys

internal suspend fun saveStringPreferenceSuspend(value: String, activity: MainContentActivity) {
    MainApplication.instance.dataStoreManager.addToStringSet(
        PreferenceKeys.stringSetKey,
        value,
        activity
    )
}
