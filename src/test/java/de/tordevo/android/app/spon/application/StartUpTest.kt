package de.tordevo.android.app.spon.application

import android.app.NotificationManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import app.analytics.PreferenceKeys
import app.util.AppMigration
import app.util.UrlUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An upgraded install: the legacy preferences and an old version code are on the device. */
class UpgradedInstallApplication : HostApplication() {
    override fun onCreate() {
        getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putString("dev_home_url", "http://127.0.0.1:8080/")
            .putString("dev_cm_base_url", "http://127.0.0.1:8081/")
            .putBoolean("dev_cache_buster_enabled_763292", true)
            .putBoolean("has_seen_onboarding_app_start", true)
            .commit()
        getSharedPreferences(packageName + "_push_preferences", Context.MODE_PRIVATE).edit()
            .putInt("PREFS_VERSION_CODE_KEY", 0x7fffffff)
            .putString("dark_mode_current_setting", "dark_mode_on")
            .commit()
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Test
    @Config(application = UpgradedInstallApplication::class)
    fun startUpReadsTheStoredValuesBeforeItGoesOn() {
        val app = MainApplication.instance
        // the legacy values came through the DataStore migration and were read before start-up went on
        assertEquals("http://127.0.0.1:8080/", app.getDevHomeUrl())
        assertEquals("http://127.0.0.1:8081/", app.getDevCustomerUrl())
        assertTrue(app.isCacheBusterEnabled())
        assertEquals("http://127.0.0.1:8080/", UrlUtils.getHomeUrl())
        assertTrue(runBlocking { app.dataStoreManager.getBoolean(PreferenceKeys.onboardingCompletedKey, false, app) })
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // the configuration, the notification channels and the activity tracker are in place
        assertEquals("onboarding", app.getConfigProperty("onboarding_relative_url"))
        val notifications = app.getSystemService(NotificationManager::class.java)
        for (id in listOf("051_CHANNEL_ID_PODCASTS", "081_CHANNEL_ID_OFFLINE_PUBLICATIONS", "091_CHANNEL_ID_SERVICES")) {
            assertNotNull(id, notifications.getNotificationChannel(id))
        }
        assertEquals(null, app.currentActivity)
        // a version change from a stored code at least the migration threshold marks the migration done
        assertTrue(AppMigration.getMigrationDone())
    }
}
