/*
 * Wraps a Preferences DataStore named "AppPreferences" with typed get and put helpers for Int,
 * Boolean, String, Long and string-set values. On first access, the store copies a fixed list of
 * keys from an older SharedPreferences file into itself. Writes are launched in the injected
 * application scope and return before the write is done. Reads are suspend functions that take one
 * snapshot from observePreferences and fall back to a caller default when a key is absent. Every
 * read goes through observePreferences, so an IOException while reading gives the defaults instead
 * of failing.
 */
package app.analytics

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.core.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * The sharedPreferencesName is used only as the migration source. The applicationScope runs every
 * write, so those writes can outlive the caller.
 */
class DataStoreManager(
        private val sharedPreferencesName:String,
        private val applicationScope: CoroutineScope) {

    companion object {

        /**
         * The migration copies only the listed keys from the named SharedPreferences into the
         * DataStore. Any other key in that file is not brought over.
         */
        private fun createMigrations(context: Context, sharedPreferencesName: String): List<DataMigration<Preferences>> {
            return listOf(
                SharedPreferencesMigration(
                    context,
                    sharedPreferencesName,
                    // Specify the SharedPreferences keys you want migrated.
                    setOf(
                        "personalize_dev_01289385834509",
                        "personalize_iqd_dev_55321753903327",
                        "push_permission_dialog_counter",
                        "has_seen_push_permission_dialog",
                        "firebase_in_app_message_id",
                        "bottom_navigation_badges",
                        "app_rating_dialog_status",
                        "app_rating_dialog_timestamp",
                        "is_audio_delete_alert_enabled",
                        "has_seen_onboarding_app_start",
                        "has_seen_podcast_onboarding",
                        "install_referrer",
                        "is_install_referrer_info_stored",
                        "install_referrer_sanity_counter",
                        "offline_publications_reading_position_enabled",
                        "offline_publications_auto_delete_enabled",
                        "offline_audio_auto_download_enabled",
                        "audios_auto_delete_timestamp",
                        "was_audio_download_work_cancelled",
                        "has_seen_audio_skip_alert",
                        "pref_play_services_update_check_enabled_002",
                        "playlist_sync_uuid",
                        "playlist_sync_enabled",
                        "playlist_sync_timestamp",
                        "webview_debugging_enabled_73478563",
                        "dev_home_url",
                        "dev_cm_base_url",
                        "dev_cache_buster_enabled_763292"
                    )
                )
            )
        }
    }

    /**
     * The delegate builds the store lazily. The migration list is produced on first access, with
     * the Context passed in at that time.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = "AppPreferences", produceMigrations = { context -> createMigrations(context, sharedPreferencesName) }
    )

    /**
     * Writes the [value] for [key] inside a coroutine launched in the application scope.
     */
    private fun <T> writeValue(key: Preferences.Key<T>, value: T, context: Context) {
        // The put methods return before this coroutine has written. A get called right after a put
        // may still read the old value.
        applicationScope.launch {
            try {
                dataStoreOf(context).edit {
                    it[key] = value
                }
            } catch(exception: IOException) {
                // Only IOException is handled here, by logging. Any other exception from edit goes
                // on to the scope.
                Log.d("DataStoreManager", "caught datastore write exception: $exception")
            }
        }
    }

    private fun dataStoreOf(context: Context): DataStore<Preferences> {
        return context.dataStore
    }

    fun putInt(key: Preferences.Key<Int>, value: Int, context: Context) {
        writeValue<Int>(key, value, context)
    }

    /**
     * Calling first() takes the current snapshot once instead of going on observing changes.
     */
    suspend fun getInt(key: Preferences.Key<Int>, defaultValue: Int, context: Context): Int = observePreferences(context).first()[key] ?: defaultValue

    fun putBoolean(key: Preferences.Key<Boolean>, value: Boolean, context: Context) {
        writeValue<Boolean>(key, value, context)
    }

    suspend fun getBoolean(key: Preferences.Key<Boolean>, defaultValue: Boolean, context: Context): Boolean {
        val preferences = observePreferences(context).first()
        return preferences[key] ?: defaultValue
    }

    /**
     *
     * In some cases we have two keys that have been presented together in the UI
     * and were therefore stored separately, but we want to effectively treat them
     * as a single setting. In those cases, we read from both keys and return `true`
     * if either one is `true`.
     */
    suspend fun getAnyBoolean(keys: List<Preferences.Key<Boolean>>, defaultValue: Boolean, context: Context): Boolean {
        // The result starts at defaultValue and becomes true as soon as any key reads as true.
        // With an empty list it stays at defaultValue. If defaultValue is true, the result is
        // always true, because missing keys also read as true.
        var result = defaultValue
        val preferences = observePreferences(context).first()
        for (key in keys) {
            // A key that is not stored counts as defaultValue. For example, with default false and
            // keys [a=true, b missing], the steps give false, then true, then true.
            val value = preferences[key] ?: defaultValue
            if (!result && !value) {
                result = false
            } else {
                result = true
            }
        }
        return result
    }

    fun putString(key: Preferences.Key<String>, value: String, context: Context) {
        writeValue<String>(key, value, context)
    }

    suspend fun getString(key: Preferences.Key<String>, defaultValue: String, context: Context): String = observePreferences(context).first()[key] ?: defaultValue

    fun putLong(key: Preferences.Key<Long>, value: Long, context: Context) {
        writeValue<Long>(key, value, context)
    }

    suspend fun getLong(key: Preferences.Key<Long>, defaultValue: Long = 0L, context: Context): Long = observePreferences(context).first()[key] ?: defaultValue


    fun addToStringSet(key: Preferences.Key<Set<String>>, value: String, context: Context) {
        applicationScope.launch {
            try {
                dataStoreOf(context).edit { settings ->

                    val currentSet = settings[key] ?: emptySet()
                    // The stored set is read into a new mutable set so that the value can be added
                    // before the whole set is written back. Adding a value that is already there
                    // leaves the contents the same.
                    val newSet = mutableSetOf<String>()
                    newSet.addAll(currentSet)
                    newSet.add(value)
                    settings[key] = newSet

                }
            } catch (exception: IOException) {
                Log.d("DataStoreManager", "caught datastore write exception while adding a String to a set: $exception")
            }
        }

    }

    fun removeFromStringSet(key: Preferences.Key<Set<String>>, value: String, context: Context) {
        applicationScope.launch {
            try {
                dataStoreOf(context).edit { settings ->

                    val currentSet = settings[key] ?: emptySet()
                    // If the key is absent, this still writes an empty set under it. Removing a
                    // value that is not present rewrites the set unchanged.
                    val newSet = mutableSetOf<String>()
                    newSet.addAll(currentSet)
                    newSet.remove(value)
                    settings[key] = newSet

                }
            } catch (exception: IOException) {
                Log.d("DataStoreManager", "caught datastore write exception while removing a String from a set: $exception")
            }
        }
    }

    fun observePreferences(context: Context): Flow<Preferences> {
        return dataStoreOf(context).data
                .catch { exception ->
                    Log.d("DataStoreManager", "caught datastore read exception: $exception")
                    // dataStore.data throws an IOException when an error is encountered when reading data
                    if (exception is IOException) {
                        // When reading throws an IOException, this emits empty preferences, so
                        // every getter returns its default. Other exceptions are thrown again to
                        // the collector.
                        emit(emptyPreferences())
                    } else {
                        throw exception
                    }
                }
    }
}
