/*
 * Defines typed DataStore keys, so a read or write through one also fixes the value's type:
 * Boolean, Int, Long, String or a set of Strings. Public keys are properties, and private ones are
 * reached only through the accessor functions at the end. Many properties and functions are
 * aliases that return the very same key object, so any of those names reads and writes one entry.
 */
package app.analytics

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * The keys of the "AppPreferences" DataStore. A key that is migrated from SharedPreferences keeps
 * its legacy name (DataStoreManager's migration list); one value stands under one key, whichever
 * of its names a caller uses.
 */
object PreferenceKeys {
    /**
     * Also reached as devKey1, PRIMARY_DEV_OPTIONS_ENABLED and developerModeKey(), so changing
     * this name string moves all of them to a new entry.
     */
    val developerSettingsKey = booleanPreferencesKey("personalize_dev_01289385834509")
    val developerOverrideKey = booleanPreferencesKey("personalize_iqd_dev_55321753903327")
    val devKey1 = developerSettingsKey
    val devKey2 = developerOverrideKey
    val PRIMARY_DEV_OPTIONS_ENABLED = developerSettingsKey
    val SECONDARY_DEV_OPTIONS_ENABLED = developerOverrideKey
    val pushPermissionDialogCounter = intPreferencesKey("push_permission_dialog_counter")
    /**
     * Also reached as BADGE_KEYS here and as SettingsKeyRegistry.pushTagKey, so all three share
     * one set of strings.
     */
    val stringSetKey = stringSetPreferencesKey("bottom_navigation_badges")
    val BADGE_KEYS = stringSetKey
    val onboardingCompletedKey = booleanPreferencesKey("has_seen_onboarding_app_start")
    val onboardingCompleted = onboardingCompletedKey
    val IntroHintKey = booleanPreferencesKey("has_seen_podcast_onboarding")
    val ShowBarKey = booleanPreferencesKey("is_audio_bar_shown")
    val checkPlayServices = booleanPreferencesKey("pref_play_services_update_check_enabled_002")
    val notificationsDisabledDialogKey = booleanPreferencesKey("notifications_disabled_dialog_enabled")
    val deleteOutdatedPublicationsEnabled = booleanPreferencesKey("offline_publications_auto_delete_enabled")
    val lastLaunchTimeKey = longPreferencesKey("last_launch_time")
    val nextAccountCheckTime = longPreferencesKey("next_account_check_time")
    val nextAudioCleanupTime = longPreferencesKey("audios_auto_delete_timestamp")
    val accountId = stringPreferencesKey("account_id")
    val accountIdTime = longPreferencesKey("account_id_time")
    /**
     * This is a getter, not a stored val, so initializing PreferenceKeys never initializes
     * SettingsKeyRegistry, whose own initializer reads two keys from here.
     */
    val settingsKeyRegistry get() = SettingsKeyRegistry

    /**
     * These keys are private and can be reached only through the accessor functions below.
     */
    private val homeUrl = stringPreferencesKey("dev_home_url")
    private val customerUrl = stringPreferencesKey("dev_cm_base_url")
    private val webViewDebugging = booleanPreferencesKey("webview_debugging_enabled_73478563")
    private val cacheBuster = booleanPreferencesKey("dev_cache_buster_enabled_763292")
    private val installationId = stringPreferencesKey("firebase_in_app_message_id")
    private val installReferrer = stringPreferencesKey("install_referrer")
    private val referrerAccessed = booleanPreferencesKey("is_install_referrer_info_stored")
    private val referrerAttempts = intPreferencesKey("install_referrer_sanity_counter")
    private val downloadError = booleanPreferencesKey("was_audio_download_work_cancelled")
    private val lastDeletionCheck = longPreferencesKey("auto_images_deletion_timestamp")
    private val purchase = longPreferencesKey("purchase_timestamp")

    fun homeUrlKey() = homeUrl
    fun customerUrlKey() = customerUrl
    fun webViewDebuggingKey() = webViewDebugging
    fun cacheBusterKey() = cacheBuster
    fun installationIdKey() = installationId
    /**
     * Returns the same key as installationIdKey(), so both names read the one stored string.
     */
    fun fiamIdKey() = installationId
    fun developerModeKey() = developerSettingsKey
    fun installReferrerKey() = installReferrer
    fun referrerAccessedKey() = referrerAccessed
    fun referrerAttemptsKey() = referrerAttempts
    /**
     * Forwards to SettingsKeyRegistry and touches that object only when called; the key returned
     * is the one stored there.
     */
    fun autoDownloadKey() = SettingsKeyRegistry.autoDownloadKey
    fun autoContinueKey() = SettingsKeyRegistry.autoContinueKey
    /**
     * This key is also behind SettingsKeyRegistry.audioDownloadsPendingKey.
     */
    fun downloadErrorKey() = downloadError
    fun lastDeletionCheckKey() = lastDeletionCheck
    fun purchaseKey() = purchase
}
