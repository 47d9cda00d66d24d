/*
 * Sets up process-wide state when the app starts and hands it to the rest of the program through
 * one stored instance. onCreate publishes the instance first, reads developer settings from the
 * DataStore synchronously, applies the night mode, starts the referrer and Firebase installation
 * lookups, loads push settings and asset properties, runs the initializer, and registers an
 * activity tracker. The getters for appService, deviceConfig, properties and currentActivity
 * depend on that sequence having run. Many getters build intent extra keys by prefixing the
 * package name, and some of them are aliases for another key's string. On tablet layouts, a
 * configuration change refreshes home screen widgets when the system dark mode flips.
 */
package de.tordevo.android.app.spon.application

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import android.app.Application
import android.content.Context
import cache.PublicationCache
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import app.push3.PushSettingsLoader
import app.analytics.DataStoreManager
import app.analytics.PreferenceKeys
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider
import java.io.IOException
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import app.util.MigrationUtils
import repository.PublicationRepository
import app.session.LifecycleObserver
import app.session.PushPreferences
import startup.AppInitializer
import app.util2.AppInfo
import app.util2.DarkModeDetector
import app.util2.PrefKeys
import app.widget.WidgetHelper

/**
 * Implements the application class.
 */
open class MainApplication : Application() {
    /**
     * Main-dispatcher scope whose SupervisorJob keeps one failing child coroutine from cancelling
     * its siblings. It is handed to the DataStore manager and exposed through getApplicationScope.
     */
    private val applicationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Created by getPublication on its first call and reused for every later lookup.
     */
    private var publicationCache: PublicationCache? = null
    /**
     * Last dark mode state seen, starting as false. applyNightMode seeds it only in the
     * follow-system branch, and isDarkModeChanged compares against it and then overwrites it.
     */
    private var isDarkMode = false
    /**
     * Assigned early in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataStoreManager: DataStoreManager
    /** A message to show once on the next home page of the main screen, set when one is pending. */
    val onboardingState = helper.OnboardingState()
    /**
     * These three stay null until onCreate fills them, and their getters use !!, so calling the
     * getters earlier throws NullPointerException.
     */
    private var appService: MigrationUtils? = null
    private var deviceConfig: PushSettingsLoader? = null
    private var properties: Properties? = null

    @Volatile
    private var devHomeUrl: String? = null

    @Volatile
    private var cacheBusterEnabled = false

    @Volatile
    private var devCustomerUrl: String? = null
    private var activityTracker: LifecycleObserver? = null

    companion object {
        @JvmField
        val INSTANCE = this

        /**
         * Set as the first step of onCreate and settable only inside this class; reading it before
         * then throws.
         */
        @get:JvmName("instance")
        lateinit var instance: MainApplication
            private set

        /**
         * Resolves through instance, so it also requires that onCreate has started.
         */
        fun getAppContext(): Context = instance.applicationContext

        @JvmStatic
        fun getInstance(): MainApplication {
            return instance
        }

        /**
         * Runs when the installation ID task completes. On success the ID is written to the
         * DataStore under the installation ID key; on failure an error is logged and nothing is
         * stored.
         */
        private fun onInstallationIdFetched(
            application: MainApplication,
            task: Task<String>,
        ) {
            if (task.isSuccessful) {
                val id = task.getResult()
                // set Firebase Installation ID for FIAM use
                Log.d("MainApplication", "setting InAppMessaging Installation ID: $id")
                application.dataStoreManager.putString(PreferenceKeys.installationIdKey(), task.getResult(), application)
            } else {
                Log.e("MainApplication", "Unable to retrieve InAppMessaging Installation ID")
            }
        }
    }

    /**
     * Each extra key is the package name followed by a fixed suffix, so a package name p yields
     * p.EXTRA_KEY_OFFLINE_PUBLICATION_ID and keys stay unique to this package. The string is
     * rebuilt on every read and is never null despite the nullable type.
     */
    val offlinePublicationIdExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_OFFLINE_PUBLICATION_ID"
    }

    val offlinePublicationLastReadPageHashExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_OFFLINE_PUBLICATION_LAST_READ_PAGE_HASH"
    }

    val offlinePublicationLastReadingYPosExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_OFFLINE_PUBLICATION_LAST_READING_Y_POS"
    }

    val openExternalPdfExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_OPEN_EXTERNAL_PDF"
    }

    val overlayOpenedExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_OVERLAY_OPENED"
    }

    val resetBottomNavigationBadgeExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_RESET_BOTTOM_NAVIGATION_BADGE"
    }

    val showSkipAudioAlertExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_SHOW_SKIP_AUDIO_ALERT"
    }

    val submitOnboardingExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_SUBMIT_ONBOARDING"
    }

    val targetWebviewInstanceExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_TARGET_WEBVIEW_INSTANCE"
    }

    val triggerPublicationDownloadExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_TRIGGER_PUBLICATION_DOWNLOAD"
    }

    val updateAudioDownloadStateExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_UPDATE_AUDIO_DOWNLOAD_STATE"
    }

    val updateAudiosFromDatabaseExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_UPDATE_AUDIOS_FROM_DATABASE"
    }

    fun getAppService(): MigrationUtils {
        return appService!!
    }

    /**
     * Looks up id through the repository using the shared cache, which is created on the first
     * call and kept afterwards.
     */
    fun getPublication(id: Long): PublicationCache {
        if (publicationCache == null) {
            publicationCache = PublicationCache()
        }
        return PublicationRepository.find(publicationCache!!, id)
    }

    /**
     * Reads a key from the Properties that loadProperties filled from the application.properties
     * asset during onCreate.
     */
    fun getConfigProperty(name: String?): String {
        return properties!!.getProperty(name)
    }

    fun getDeviceConfig(): PushSettingsLoader {
        return deviceConfig!!
    }

    /**
     * Asks the package manager for this app's own package info. If that lookup fails, a message
     * text is returned in place of a version.
     */
    fun getVersionName(): String? {
        try {
            return packageManager.getPackageInfo(
                packageName,
                0,
            ).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            return "Unable to determine version: " + e.message
        }
    }

    fun setDevCustomerUrl(devCustomerUrl: String?) {
        this.devCustomerUrl = devCustomerUrl
    }

    fun setDevHomeUrl(devHomeUrl: String?) {
        this.devHomeUrl = devHomeUrl
    }

    fun setCacheBusterEnabled(cacheBusterEnabled: Boolean) {
        this.cacheBusterEnabled = cacheBusterEnabled
    }

    fun getApplicationScope(): CoroutineScope {
        return applicationScope
    }

    fun getDevCustomerUrl(): String? {
        return devCustomerUrl
    }

    @Suppress("unused")
    fun getDevHomeUrl(): String? {
        return devHomeUrl
    }

    fun isCacheBusterEnabled(): Boolean {
        return cacheBusterEnabled
    }

    /**
     * Returns whatever the lifecycle tracker reports, which may be null. The tracker exists only
     * after onCreate has registered it.
     */
    val currentActivity: Activity? get() {
        return activityTracker!!.getCurrentActivity()
    }

    val addBookmarkExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_ADD_BOOKMARK"
    }

    val transitionAnimationFadeExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_TRANSITION_ANIMATION_FADE"
    }

    val audioBindingRequestExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_AUDIO_BINDING_REQUEST"
    }

    val contentForSharingExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_CONTENT_FOR_SHARING"
    }

    val deepLinkUrlExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_DEEP_LINK_URL"
    }

    val inAppUserActionExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_IN_APP_USER_ACTION"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Because && short-circuits, isDarkModeChanged runs only on tablet layouts, so on phones
        // the stored dark mode state is not updated here.
        if (AppInfo.isTabletLayout() && isDarkModeChanged()) {
            updateWidgets()
        }
    }

    /**
     * Order matters here. instance is set before anything that calls getInstance, including the
     * isDebuggable check below. dataStoreManager is created before the blocking reads and before
     * the installation ID callback uses it.
     */
    override fun onCreate() {
        super.onCreate()

        // set global instance
        instance = this

        // init DataStore
        dataStoreManager = DataStoreManager(packageName + PrefKeys.prefix(), applicationScope)
        // The four reads below run on the IO dispatcher, but runBlocking holds the main thread
        // until they finish. Every flag set here is therefore in place before the rest of onCreate
        // reads it, including webViewDebugging just after.
        var webViewDebugging = false
        // read the stored session values before the rest of the start-up continues
        runBlocking(Dispatchers.IO) {
            // The empty string is the default when nothing is stored, so after start-up these URL
            // fields hold a string rather than null.
            setDevHomeUrl(dataStoreManager.getString(PreferenceKeys.homeUrlKey(), "", this@MainApplication))
            setDevCustomerUrl(
                dataStoreManager.getString(
                    PreferenceKeys.customerUrlKey(),
                    "",
                    this@MainApplication,
                ),
            )
            setCacheBusterEnabled(
                dataStoreManager.getBoolean(
                    PreferenceKeys.cacheBusterKey(),
                    false,
                    this@MainApplication,
                ),
            )
            webViewDebugging = dataStoreManager.getBoolean(
                PreferenceKeys.webViewDebuggingKey(),
                false,
                this@MainApplication,
            )
        }

        // configure behavior for debuggable builds
        if (AppInfo.isDebuggable(getInstance()) || webViewDebugging) {
            // Enabled for debuggable builds, or whenever the developer setting "WebView debugging" is on.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // implement dark mode modes
        applyNightMode()

        logDisplayDensity()

        InstallReferrerManager().startConnection(this)

        // fetch Installation ID for Firebase
        fetchInstallationId()

        // load device config and properties
        deviceConfig = PushSettingsLoader(resources.getBoolean(2131034115))
        // Properties are loaded before AppInitializer runs, so getConfigProperty already has data
        // for any code that the initializer starts.
        loadProperties()

        AppInitializer.initialize(this)

        // init is called on the object here, before onCreate returns, so getAppService hands out
        // an already initialized service.
        appService = MigrationUtils.COMPANION.get()
        appService!!.init()

        // register observer for activity state changes
        registerActivityCallbacks()
    }

    val navigateToAccountExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_ACCOUNT"
    }

    val navigateToFontSizeSettingsExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_FONT_SIZE_SETTINGS"
    }

    val navigateToHomeExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_HOME"
    }

    val navigateToLoginExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_LOGIN"
    }

    val navigateToLogoutExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_LOGOUT"
    }

    val navigateToNativeSettingsExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_NATIVE_SETTINGS"
    }

    val navigateToNightModeSettingsExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_NIGHT_MODE_SETTINGS"
    }

    val navigateToOfflineLibraryExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_OFFLINE_LIBRARY"
    }

    val navigateToPlaylistExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_PLAYLIST"
    }

    val navigateToPushSettingsExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NAVIGATE_TO_PUSH_SETTINGS"
    }

    val notifyPlaylistNewEntriesStateChangedExtraKey: String? get() {
        return packageName + ".EXTRA_KEY_NOTIFY_PLAYLIST_NEW_ENTRIES_STATE_CHANGED"
    }

    /**
     * Unlike the other keys, this one is typed non-null.
     */
    val contentUrlExtraKey: String get() = packageName + ".EXTRA_KEY_CONTENT_URL"
    /**
     * Alias that returns the same string as targetWebviewInstanceExtraKey, so both names address
     * one extra.
     */
    val webViewInstanceExtraKey: String? get() = targetWebviewInstanceExtraKey
    // The main screen's names for the audio broadcast's keys, which the senders write as these.
    val playlistItemExtraKey: String? get() = updateAudioDownloadStateExtraKey
    /**
     * openPlayerExtraKey carries the string of updateAudiosFromDatabaseExtraKey, so a sender using
     * either name writes the same extra.
     */
    val openPlayerExtraKey: String? get() = updateAudiosFromDatabaseExtraKey
    val openAudioExtraKey: String? get() = showSkipAudioAlertExtraKey
    /**
     * audioServiceExtraKey and bindingRequestExtraKey resolve to one key, as do openAudioExtraKey
     * and showSkipAlertExtraKey. A bundle can therefore hold only one value for each pair.
     */
    val audioServiceExtraKey: String? get() = audioBindingRequestExtraKey
    val bindingRequestExtraKey: String? get() = audioBindingRequestExtraKey
    val showSkipAlertExtraKey: String? get() = showSkipAudioAlertExtraKey

    /**
     * The tracker is stored in a field as well as registered, so currentActivity can query it
     * later.
     */
    private fun registerActivityCallbacks() {
        val tracker = LifecycleObserver()
        activityTracker = tracker
        registerActivityLifecycleCallbacks(tracker)
    }

    /**
     * Reports changes only while the stored setting follows the system. It compares the detector's
     * current answer with isDarkMode and then stores that answer, so each flip is reported once.
     * For example, stored false with detector true returns true and stores true; the next call
     * with detector true returns false.
     */
    private fun isDarkModeChanged(): Boolean {
        val isSystemModeSet = PushPreferences.getDarkModeSetting() == "dark_mode_system"
        return if (isSystemModeSet) {
            val isCurrentlyDarkMode = DarkModeDetector.isDarkModeEnabled(this)
            val darkModeChanged = isCurrentlyDarkMode != isDarkMode
            isDarkMode = isCurrentlyDarkMode
            darkModeChanged
        } else {
            false
        }
    }

    /**
     * A new empty Properties is assigned before loading, so an IOException leaves an empty object
     * rather than null, and the error is only logged.
     */
    private fun loadProperties() {
        val assetManager = this.resources.assets
        properties = Properties()
        try {
            // use closes the asset stream whether or not load throws.
            assetManager.open("application.properties").use { inputStream ->
                properties!!.load(inputStream)
            }
        } catch (e: IOException) {
            Log.e("MainApplication", "onCreate: Failed to load properties.")
        }
    }

    private fun logDisplayDensity() {
        Log.d("MainApplication", "This device runs with density factor: " + this.resources.displayMetrics.density)
        Log.d("MainApplication", "(0.75 = LDPI, 1.0 = MDPI, 1.5 = HDPI, 2.0 = XHDPI, " + "3.0 = XXHDPI, 4.0 = XXXHDPI)")
    }

    private fun fetchInstallationId() {
        val application: MainApplication = this
        // The Task completes asynchronously, and the listener forwards this application and the
        // finished task to onInstallationIdFetched.
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
            onInstallationIdFetched(application, task)
        }
    }

    private fun applyNightMode() {
        // A setting value other than the three handled strings leaves the default night mode
        // unchanged.
        val darkModeSetting = PushPreferences.getDarkModeSetting()
        when (darkModeSetting) {
            "dark_mode_on" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }

            "dark_mode_off" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }

            "dark_mode_system" -> {
                // In auto-battery mode isDarkMode is not seeded, so it stays false until
                // isDarkModeChanged first runs.
                if (AppInfo.supportsAutoNightMode()) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    isDarkMode = DarkModeDetector.isDarkModeEnabled(this)
                }
            }
        }
    }

    /**
     * Each widget kind is refreshed only when the helper reports widgets of that kind, so one
     * branch, both or neither may run.
     */
    private fun updateWidgets() {
        if (WidgetHelper.hasSmallWidgets(this)) {
            SmallWidgetProvider.updateWidgets(this)
        }
        if (WidgetHelper.hasLargeWidgets(this)) {
            // Large widgets reload their feeds and are updated.
            LargeWidgetProvider.reloadAndUpdate(this)
        }
    }
}
