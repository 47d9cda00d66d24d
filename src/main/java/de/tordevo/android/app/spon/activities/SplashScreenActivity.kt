/*
 * Decides where the app goes from the splash screen. A view intent with a usable URI becomes a
 * deep link, and a launcher shortcut extra selects a top-level web view instance. Otherwise the
 * stored onboarding and migration state chooses between the main screen with a fresh history and
 * the web onboarding page. The splash is held on screen the whole time, and the stored last launch
 * time is reset to zero on every creation. Because onCreate does not run again after the activity
 * is stopped, onRestart sets a flag that makes onStart repeat the routing.
 */
package de.tordevo.android.app.spon.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import app.analytics.PreferenceKeys
import app.navigation.UrlHelper
import app.util.AppMigration
import app.util.UrlUtils
import app.util2.StringUtils
import app.webview.WebViewInstance
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.launch

/**
 * Splash screen activity that handles deep links and shortcuts at app entry.
 */
class SplashScreenActivity : AppCompatActivity() {
    private var restarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The condition always returns true, so the splash stays while this activity is in front.
        splashScreen.setKeepOnScreenCondition { isSplashVisible() }
        // Reset the stored last launch time
        MainApplication.instance.dataStoreManager.putLong(PreferenceKeys.lastLaunchTimeKey, 0L, MainApplication.instance)
        handleEntryPoint()
    }

    // keep splash visible
    private fun isSplashVisible(): Boolean = true

    /**
     * Returns null for non-view intents, for a missing URI, and for URLs that UrlUtils classes as
     * miscellaneous. It removes AMP suffixes, so "a-amp.html" becomes "a.html" and "a-amp" becomes
     * "a".
     */
    private fun getDeepLinkUrl(): String? {
        val intent = intent
        val action = intent.action
        val dataUri = intent.data
        if (Intent.ACTION_VIEW == action && dataUri != null) {
            // eventual deep link
            val deepLinkUrl = dataUri.toString()
            if (!UrlUtils.INSTANCE.isMiscellaneous(deepLinkUrl)) {
                // remove '-amp' or '-amp.html' from the URL we open
                if (deepLinkUrl.endsWith("-amp.html")) {
                    // replace acts on every occurrence of the text, not only on the trailing one.
                    return deepLinkUrl.replace("-amp.html", ".html")
                } else if (deepLinkUrl.endsWith("-amp")) {
                    return deepLinkUrl.substring(0, deepLinkUrl.length - "-amp".length)
                } else {
                    return deepLinkUrl
                }
            }
        }
        return null
    }

    /**
     * Check if an app launcher shortcut was clicked.
     * Returns the matching top-level WebViewInstance, or null.
     */
    private fun findShortcutTarget(): WebViewInstance? {
        val intent = getIntent()
        if (Intent.ACTION_VIEW != intent.action) return null
        if (!intent.hasExtra("target_webview_instance_number")) return null

        val targetNumber = intent.getIntExtra("target_webview_instance_number", 0)
        for (instance in WebViewInstance.entries) {
            // The first top-level instance with the requested number is returned; numbers of zero
            // or below never match, so a zero extra yields null.
            if (instance.number != targetNumber || !instance.isTopLevel() || targetNumber <= 0) continue
            return instance
        }
        return null
    }

    private fun handleEntryPoint() {
        val deepLinkUrl = getDeepLinkUrl()
        Log.d(TAG, "handleAppEntryPoint")
        // A deep link takes precedence over a shortcut, and both take precedence over the
        // stored-state routing.
        if (!StringUtils.isNullOrEmpty(deepLinkUrl)) {
            Log.d(TAG, "starting main content activity with deep link: $deepLinkUrl")
            UrlHelper.openDeepLink(deepLinkUrl, this@SplashScreenActivity)
        } else {
            // Check if an app launcher shortcut was used
            val shortcutInstance = findShortcutTarget()
            if (shortcutInstance != null) {
                Log.d(TAG, "starting main content activity with shortcut: $shortcutInstance")
                UrlHelper.openShortcut(this, shortcutInstance)
                // Returning here keeps the onboarding coroutine below from also starting an
                // activity.
                return
            }
            lifecycleScope.launch {
                val onboardingCompleted = MainApplication.instance.dataStoreManager.getBoolean(PreferenceKeys.onboardingCompletedKey, false, this@SplashScreenActivity)
                // onboardingCompleted was read before this write, so the OR below is needed for
                // the first launch after a migration; the flag is then cleared so later launches
                // rely on the stored onboarding key.
                val migrationDone = AppMigration.getMigrationDone()
                if (migrationDone) {
                    AppMigration.setMigrationDone(false)
                    MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.onboardingCompletedKey, true, MainApplication.instance)
                }
                if (onboardingCompleted || migrationDone) {
                    // No deep link nor shortcut
                    Log.d(TAG, "starting main content activity with fresh history")
                    UrlHelper.openMainFreshHistory(this@SplashScreenActivity)
                } else {
                    Log.d(TAG, "starting web onboarding")
                    openOnboardingDeepLink()
                }
            }
        }
    }

    private fun openOnboardingDeepLink() {
        val onboardingUrl = UrlUtils.INSTANCE.getOnboardingUrl()
        Log.d(TAG, "starting main content activity with (web onboarding) deep link: $onboardingUrl")
        UrlHelper.openDeepLink(onboardingUrl, this@SplashScreenActivity)
    }

    override fun onRestart() {
        super.onRestart()
        // Marks that onStart follows a restart, so it runs the entry routing again.
        restarted = true
    }

    override fun onStart() {
        super.onStart()
        if (restarted) {
            // Cleared first so that a start which does not follow a restart does not route again.
            restarted = false
            handleEntryPoint()
        }
    }

    companion object {
        private const val TAG = "SplashScreenActivity"
    }
}
