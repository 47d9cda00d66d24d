/*
 * Builds the settings list at runtime inside the layout's container: a version line, an optional
 * subscription entry, an onboarding entry and, when enabled, a developer entry, each followed by a
 * separator. Whether the developer entry is shown is read from the data store inside a coroutine,
 * so it is appended after the fixed items. Twelve quick taps on the version line open a password
 * dialog, and a matching input stores a developer flag and adds the entry at once. The
 * developerEntryAdded flag stops the entry from being added twice, and placeholderView keeps the
 * trailing filler so it can be hidden when the entry is added later.
 */
package de.tordevo.android.app.spon.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.analytics.PreferenceKeys
import app.billing.PurchaseRegistry
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.navigation.UrlHelper
import app.theme.ThemeAttrs
import app.ui.BaseActivity
import app.util.DialogStyler
import app.util.StringTable
import app.util.TouchAreaHelper
import app.util.UrlUtils
import app.widget.SettingsItemView
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.CustomRegularTextView
import kotlinx.coroutines.launch

/**
 * Native settings screen with version info, subscription management, onboarding and developer settings entries.
 */
class NativeSettingsActivity : BaseActivity() {

    /**
     * Set by createVersionView; the tap handler and the dialog read it later to reach the version
     * line.
     */
    private var versionView: TextView? = null
    /**
     * Time of the previous tap in milliseconds, compared with the next tap to decide whether the
     * run of taps continues.
     */
    private var lastTapTime = 0L
    private var tapCount = 0
    /**
     * addDeveloperEntry can be reached from the startup coroutine and from the dialog, so this
     * flag guards against adding a second entry.
     */
    private var developerEntryAdded = false
    /**
     * Filler separator inflated at the end of the list; it is kept so addDeveloperEntry can hide
     * it when a new filler goes below a late-added entry.
     */
    private var placeholderView: View? = null

    override fun getLayoutResId(): Int = R.layout.setting_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiHelper.applyEdgeToEdge(this)
        buildSettingsItems()
    }

    private fun buildSettingsItems() {
        val container = findViewById<LinearLayout>(R.id.settings_layout_container)

            // Version info
            versionView = createVersionView()
            container.addView(versionView)
            // Enlarges the version line's touch area so the rapid taps of the hidden sequence are
            // easier to land.
            TouchAreaHelper.INSTANCE.increaseTouchArea(versionView!!, 200, false, true)

            // Separator
            layoutInflater.inflate(R.layout.item_separator, container)

            // Manage subscription
            if (PurchaseRegistry.INSTANCE.hasPurchases()) {
                // Shown only when the purchase registry reports purchases; the click sends a view
                // intent for the store's subscription page to whichever app handles it.
                val subscriptionItem = SettingsItemView(this)
                subscriptionItem.text = getString(R.string.manage_subscription_menu)
                subscriptionItem.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
                    startActivity(intent)
                }
                container.addView(subscriptionItem)
                layoutInflater.inflate(R.layout.item_separator, container)
            }

            // Restart onboarding
            val onboardingItem = SettingsItemView(this)
            onboardingItem.text = getString(R.string.restart_onboarding_menu)
            onboardingItem.setOnClickListener {
                UrlHelper.openUrl(UrlUtils.INSTANCE.onboardingUrl, this, useIndividualTab = true)
            }
            container.addView(onboardingItem)
            layoutInflater.inflate(R.layout.item_separator, container)

            // Developer settings (visible only if one of the developer keys is set, or after the secret tap)
            lifecycleScope.launch {
                // Either developer key being true is enough to show the entry; both default to
                // false when unset.
                val devVisible = (MainApplication.instance.dataStoreManager.getAnyBoolean(listOf(PreferenceKeys.developerSettingsKey, PreferenceKeys.developerOverrideKey), false, this@NativeSettingsActivity))
                if (devVisible) {
                    // No animation here, because the filler has not been inflated yet and there is
                    // nothing to hide.
                    addDeveloperEntry(container, animate = false)
                }

                // Inflated after the optional developer entry so the filler always ends up last in
                // the list.
                layoutInflater.inflate(R.layout.item_separator_fill_space, container)
                placeholderView = container.findViewById(R.id.fill_separator)
            }
    }

    private fun createVersionView(): TextView {
        val status = CustomRegularTextView(this)
        versionView = status
        status.text = ("${getString(R.string.statusbar_versionnumber)} ${MainApplication.instance.getVersionName()}")
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        status.setTextColor(ThemeAttrs.resolveColor(status, R.attr.mainTextColor))
        status.gravity = Gravity.END
        // Padding is given in raw pixels, not dp.
        status.setPadding(0, 20, 0, 0)

        lifecycleScope.launch {
            // Only developerSettingsKey is checked, so if just the override key is set the tap
            // sequence stays active.
            val devVisible = (MainApplication.instance.dataStoreManager.getBoolean(PreferenceKeys.developerSettingsKey, false, this@NativeSettingsActivity))
            if (!devVisible) {
                versionView!!.setOnClickListener {
                    val currentTime = System.currentTimeMillis()
                    // With taps at 0, 200 and 450 ms the count goes 1, 2, 3; a tap at 800 ms (a
                    // 350 ms gap) resets it to 1, and the twelfth tap of an unbroken run opens the
                    // dialog and sets the count back to 0.
                    if (currentTime - lastTapTime < 300) {
                        tapCount++
                    } else {
                        tapCount = 1
                    }
                    lastTapTime = currentTime
                    if (tapCount == 12) {
                        tapCount = 0
                        showPasswordDialog()
                    }
                }
            }
        }

        return status
    }

    private fun showPasswordDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle("")
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setView(FrameLayout(this).apply { setPadding(50, 50, 50, 50); addView(input) })
        input.setTextColor(ThemeAttrs.resolveColor(input, R.attr.contrastTextOffColor))

        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            val password = input.text.toString()
            // The secondary value stores developerSettingsKey and removes the tap listener; the
            // primary value stores developerOverrideKey and leaves the listener in place; any
            // other input does nothing.
            if (password == StringTable.INSTANCE.secondaryValue) {
                MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.developerSettingsKey, true, this@NativeSettingsActivity)
                versionView!!.setOnClickListener(null)
                val container = findViewById<LinearLayout>(R.id.settings_layout_container)
                addDeveloperEntry(container, animate = true)
            } else if (password == StringTable.INSTANCE.primaryValue) {
                MainApplication.instance.dataStoreManager.putBoolean(PreferenceKeys.developerOverrideKey, true, this@NativeSettingsActivity)
                val container = findViewById<LinearLayout>(R.id.settings_layout_container)
                addDeveloperEntry(container, animate = true)
            }
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }

        val alertDialog = builder.create()
        DialogStyler.INSTANCE.styleDialog(alertDialog)
    }

    private fun addDeveloperEntry(container: LinearLayout, animate: Boolean) {
        // Makes the method idempotent, so the startup path and the dialog path cannot both add an
        // entry.
        if (developerEntryAdded) return
        developerEntryAdded = true

        val devLayout = SettingsItemView(this)
        devLayout.text = getString(R.string.developer_settings_menu)
        devLayout.setOnClickListener {
            lifecycleScope.launch {
                // The keys are checked again at click time, so the developer screen opens only
                // while one of the flags is still true.
                val secondaryVisible = MainApplication.instance.dataStoreManager.getAnyBoolean(listOf(PreferenceKeys.developerSettingsKey, PreferenceKeys.developerOverrideKey), false, this@NativeSettingsActivity)
                if (secondaryVisible) {
                    UrlHelper.openActivity(this@NativeSettingsActivity, DeveloperSettingsActivity::class.java)
                }
            }
        }
        container.addView(devLayout)

        // When the entry is added from the dialog, the old filler sits above it, so it is hidden
        // and a new filler is inflated below the entry.
        if (animate) {
            placeholderView?.visibility = View.GONE
            layoutInflater.inflate(R.layout.item_separator_fill_space, container)
        }
    }

    companion object
}
