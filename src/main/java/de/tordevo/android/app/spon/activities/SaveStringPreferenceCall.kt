package de.tordevo.android.app.spon.activities

import de.tordevo.android.app.spon.application.MainApplication
import app.analytics.PreferenceKeys

/**
 * Same write as saveStringPreferenceSuspend: value goes to addToStringSet under stringSetKey.
 */
internal suspend fun saveStringPreferenceCall(
    value: String,
    activity: MainContentActivity
) {
    MainApplication.instance.dataStoreManager.addToStringSet(
        PreferenceKeys.stringSetKey,
        value,
        activity
    )
}
