/*
 * Holds further typed DataStore keys, some declared here and some borrowed from PreferenceKeys, so
 * an entry reached through either object is the same entry. Its initializer reads PreferenceKeys,
 * while PreferenceKeys reaches back only through functions and a getter.
 */
package app.analytics

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The settings' keys of the "AppPreferences" DataStore, beside PreferenceKeys.
 */
object SettingsKeyRegistry {
    val ratingState = stringPreferencesKey("app_rating_dialog_status")
    val ratingTimestamp = longPreferencesKey("app_rating_dialog_timestamp")
    val autoDownloadKey = booleanPreferencesKey("offline_audio_auto_download_enabled")
    val autoContinueKey = booleanPreferencesKey("audio_auto_continue_enabled")
    val clearDialogKey = booleanPreferencesKey("is_audio_delete_alert_enabled")
    val removeDialogKey = booleanPreferencesKey("is_audio_remove_alert_enabled")
    // Downloads still pending when the worker was stopped: the flag the download worker sets.
    val audioDownloadsPendingKey get() = PreferenceKeys.downloadErrorKey()
    // Entries are downloaded (and synced) when the auto-download switch is on.
    val audioPlaylistSyncedKey get() = autoDownloadKey
    /**
     * The same key object as PreferenceKeys.deleteOutdatedPublicationsEnabled, read once when this
     * object initializes.
     */
    val deleteOutdatedPublicationsKey = PreferenceKeys.deleteOutdatedPublicationsEnabled
    val offlineEnabledKey = booleanPreferencesKey("offline_library_enabled")
    val readingPositionKey = booleanPreferencesKey("offline_publications_reading_position_enabled")
    val deviceUuidKey = stringPreferencesKey("playlist_sync_uuid")
    val lastDownloadKey = longPreferencesKey("playlist_sync_timestamp")
    /**
     * The same key as PreferenceKeys.BADGE_KEYS, so it gives one set of strings under one name.
     */
    val pushTagKey = PreferenceKeys.BADGE_KEYS

    /**
     * The accessor functions return the vals above, so outdatedPublicationsKey() leads back to the
     * key that PreferenceKeys declares.
     */
    fun outdatedPublicationsKey() = deleteOutdatedPublicationsKey
    fun autoDownloadKey() = autoDownloadKey
    fun autoContinueKey() = autoContinueKey
    fun clearDialogKey() = clearDialogKey
    fun removeDialogKey() = removeDialogKey
    fun deviceUuidKey() = deviceUuidKey
    fun lastDownloadKey() = lastDownloadKey
}
