/*
 * Turns each Preferences snapshot into its stored set of badge keys and passes that set
 * downstream.
 */
package de.tordevo.android.app.spon.fragments

import androidx.datastore.preferences.core.Preferences
import app.analytics.PreferenceKeys
import kotlinx.coroutines.flow.FlowCollector

class PreferencesKeyMapper(private val downstream: FlowCollector<Set<String>>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val keySet = PreferenceKeys.BADGE_KEYS
        // A missing entry becomes an empty set, so downstream badges are hidden.
        val keys = value[keySet] ?: emptySet()
        downstream.emit(keys)
    }
}
