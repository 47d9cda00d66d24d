package de.tordevo.android.app.spon.fragments

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of the source Flow.
 */
class MappedFlow(private val source: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Maps each Preferences value of the source Flow to its set of badge keys.
        source.collect(PreferencesKeyMapper(collector))
    }
}
