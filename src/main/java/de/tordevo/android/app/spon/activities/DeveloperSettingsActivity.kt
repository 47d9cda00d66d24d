/*
 * Builds a developer settings screen at runtime by appending section headers, rows, checkboxes,
 * inflated layouts and a button into one LinearLayout. onCreate reads four stored values from the
 * application's data store in a coroutine and hands them to buildSettings. The developer-only
 * block appears only when the stored developer mode flag is true. Dialogs let the user override
 * the home and customer management URLs, build a home URL from a PIN, set a dev version code or
 * open a test URL. URL changes store the value, pass it to MainApplication, reset cached URLs and
 * set restartRequired, which the back callback checks before leaving.
 */
package de.tordevo.android.app.spon.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.analytics.PreferenceKeys
import de.tordevo.android.app.spon.application.MainApplication
import de.tordevo.android.app.spon.layout.CustomFontButton
import de.tordevo.android.app.spon.layout.TitledCheckBoxView
import app.util2.AppInfo
import app.util2.CookieUtils
import app.util2.StringUtils
import kotlinx.coroutines.launch
import app.navigation.UrlHelper
import app.push2.PushTagManager
import app.session.PushPreferences
import app.ui.BaseActivity
import app.util.DialogStyler
import app.util.FeatureToggle
import app.util.ScreenUtils
import app.util.ToastHelper
import app.util.UrlUtils
import app.widget.SettingsItemView
import views.SectionHeaderView

class DeveloperSettingsActivity : BaseActivity() {

    override fun getLayoutResId(): Int = 2131492894

    // Set once a base URL was changed; leaving the screen then restarts the app.
    private var restartRequired: Boolean = false
    /**
     * Holds the callback created in registerBackCallback. It stays null until onCreate has run,
     * and getBackCallback hands out this same instance.
     */
    private var backCallback: OnBackPressedCallback? = null

    override fun getBackCallback(): OnBackPressedCallback? = backCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        uiHelper.applyEdgeToEdge(this)

        // Registered before the asynchronous settings load, so back presses are handled even while
        // the rows are still missing.
        registerBackCallback()

        // The four reads run one after another inside a coroutine bound to this activity's
        // lifecycle. buildSettings runs only after all four have returned, so the container stays
        // empty until then.
        lifecycleScope.launch {
            // Defaults to false, so when nothing is stored the whole developer-only block is left
            // out of the screen.
            val developerModeEnabled = MainApplication.getInstance().dataStoreManager.getBoolean(
                PreferenceKeys.developerModeKey(),
                false,
                this@DeveloperSettingsActivity
            )

            // The default is an empty string. buildSettings then shows the placeholder text
            // instead of an id, and clicking the row copies nothing.
            val fiamId = MainApplication.getInstance().dataStoreManager.getString(
                PreferenceKeys.fiamIdKey(),
                "",
                this@DeveloperSettingsActivity
            )

            val webViewDebugging = MainApplication.getInstance().dataStoreManager.getBoolean(
                PreferenceKeys.webViewDebuggingKey(),
                false,
                this@DeveloperSettingsActivity
            )

            val cacheBuster = MainApplication.getInstance().dataStoreManager.getBoolean(
                PreferenceKeys.cacheBusterKey(),
                false,
                this@DeveloperSettingsActivity
            )

            buildSettings(
                developerModeEnabled,
                fiamId,
                webViewDebugging,
                cacheBuster
            )
        }
    }

    /**
     * Stores the new state through PushPreferences, not the data store key read in onCreate. The
     * long toast appears only when the box is switched on while FeatureToggle reports its feature
     * as disabled.
     */
    private fun onDeveloperModeChanged(
        buttonView: TitledCheckBoxView,
        isChecked: Boolean
    ) {
        PushPreferences.setPrefFlag(isChecked)
        if (isChecked && !FeatureToggle.INSTANCE.isFeatureEnabled) {
            ToastHelper.INSTANCE.showLongToast(
                this,
                2131886310
            )
        }
    }

    /**
     * Persists the state under the WebView debugging key, which onCreate reads back to set this
     * box. Then shows one of two toast strings, chosen by the new state.
     */
    private fun onWebViewDebuggingChanged(
        buttonView: TitledCheckBoxView,
        isChecked: Boolean
    ) {
        MainApplication.getInstance().dataStoreManager.putBoolean(
            PreferenceKeys.webViewDebuggingKey(),
            isChecked,
            this
        )

        val resourceId =
            if (isChecked) 2131886325 else 2131886324

        ToastHelper.INSTANCE.showLongToast(this, resourceId)
    }

    /**
     * Writes the flag to the data store, from which onCreate restores the checkbox, and also
     * passes it straight to MainApplication for the running process.
     */
    private fun onCacheBusterChanged(
        buttonView: TitledCheckBoxView,
        isChecked: Boolean
    ) {
        MainApplication.getInstance().dataStoreManager.putBoolean(
            PreferenceKeys.cacheBusterKey(),
            isChecked,
            this
        )
        MainApplication.getInstance().setCacheBusterEnabled(isChecked)
    }

    /**
     * Subscribes or unsubscribes the test tag. The box's starting state comes from
     * PushPreferences.isTestTopicSubscribed in buildSettings rather than from the data store.
     */
    private fun onPushTestChanged(buttonView: TitledCheckBoxView, isChecked: Boolean) {
        PushTagManager.toggleTestTagSubscription(isChecked)
    }

    /**
     * Appends every view in a fixed top-to-bottom order, so the order of the statements is the
     * on-screen order. Each inflate call passes container as root, which attaches the inflated
     * layout directly after the previously added view.
     */
    private fun buildSettings(
        developerModeEnabled: Boolean,
        fiamId: String,
        webViewDebugging: Boolean,
        cacheBuster: Boolean
    ) {

        // The same container id is looked up again in showDevVersionToast and showUrlToast, which
        // post their delayed toasts on it.
        val container = findViewById<LinearLayout>(2131296855)

        if (developerModeEnabled) {
            // Runs only when developer mode is on, each time this screen builds its rows, and
            // before any developer row is added.
            AppInfo.resetVersionCode(MainApplication.getInstance())

            val devSection = SectionHeaderView(this).apply {
                setText(getString(2131886307))
            }
            container.addView(devSection)

            val resetRow = SettingsItemView(this).apply {
                setText(getString(2131886305))
                setOnClickListener { showResetDialog() }
            }
            container.addView(resetRow)
            layoutInflater.inflate(2131492960, container)

            val refreshRow = SettingsItemView(this).apply {
                setText(getString(2131886288))
                setOnClickListener { showCustomerUrlDialog() }
            }
            container.addView(refreshRow)
            layoutInflater.inflate(2131492960, container)

            val devVersionRow = SettingsItemView(this).apply {
                setText(getString(2131886318))
                setOnClickListener { showDevVersionDialog() }
            }
            container.addView(devVersionRow)
            layoutInflater.inflate(2131493077, container)

            val urlTestSection = SectionHeaderView(this).apply {
                setText(getString(2131886316))
            }
            container.addView(urlTestSection)

            val testUrlRow = SettingsItemView(this).apply {
                setText(getString(2131886315))
                setOnClickListener { showUrlTestDialog() }
            }
            container.addView(testUrlRow)
            layoutInflater.inflate(2131493077, container)

            val pushTestSection = SectionHeaderView(this).apply {
                setText(getString(2131886314))
            }
            container.addView(pushTestSection)

            val pushTestCheckBox = TitledCheckBoxView(this).apply {
                setTitle(getString(2131886312))
                setDescription(getString(2131886311))
                // The initial state is assigned before the listener is attached, so restoring it
                // cannot call onPushTestChanged.
                isChecked = PushPreferences.isTestTopicSubscribed()
                setCheckedChangeListener { buttonView, isChecked ->
                    onPushTestChanged(buttonView, isChecked)
                }
            }
            container.addView(pushTestCheckBox)
            layoutInflater.inflate(2131493077, container)

            val tokensSection = SectionHeaderView(this).apply {
                setText(getString(2131886298))
            }
            container.addView(tokensSection)

            // The token is read once when the row is built. The row text and the click handler
            // share that snapshot, so a token that changes later shows only after the screen is
            // built again.
            val fcmTokenRow = SettingsItemView(this).apply {
                val token = PushPreferences.getC2dmToken()
                // A null or empty token shows the literal placeholder "<leer>" instead.
                setText(
                    if (!StringUtils.isNullOrEmpty(token)) token else "<leer>"
                )
                // Copying happens only when a token exists. With an empty token a click does
                // nothing and shows no toast.
                setOnClickListener {
                    if (!StringUtils.isNullOrEmpty(token)) {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                getString(2131886122) + " FCM-Token",
                                token
                            )
                        )
                        ToastHelper.INSTANCE.showShortToast(
                            this@DeveloperSettingsActivity,
                            2131886299
                        )
                    }
                }
            }
            container.addView(fcmTokenRow)
            layoutInflater.inflate(2131493077, container)

            val fiamSection = SectionHeaderView(this).apply {
                setText(getString(2131886300))
            }
            container.addView(fiamSection)

            val fiamRow = SettingsItemView(this).apply {
                // fiamId is the value read in onCreate. An empty value, including the default,
                // shows the placeholder and makes clicks do nothing.
                setText(if (fiamId.isNotEmpty()) fiamId else "<leer>")
                setOnClickListener {
                    if (fiamId.isNotEmpty()) {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                getString(2131886122) + " FIAM-ID",
                                fiamId
                            )
                        )
                        ToastHelper.INSTANCE.showShortToast(
                            this@DeveloperSettingsActivity,
                            2131886301
                        )
                    }
                }
            }
            container.addView(fiamRow)
            layoutInflater.inflate(2131493077, container)
        }

        // Everything from here to the end is shown whether developer mode is on or off.
        val cacheSection = SectionHeaderView(this).apply {
            setText(getString(2131886290))
        }
        container.addView(cacheSection)

        val developerModeCheckBox = TitledCheckBoxView(this).apply {
            setTitle(getString(2131886309))
            setDescription(getString(2131886308))
            // Unlike the other two checkboxes in this section, its state comes from
            // PushPreferences.isPrefFlagEnabled, not from the developerModeEnabled value read in
            // onCreate. onDeveloperModeChanged writes back through the matching setter.
            isChecked = PushPreferences.isPrefFlagEnabled()
            setCheckedChangeListener { buttonView, isChecked ->
                onDeveloperModeChanged(buttonView, isChecked)
            }
        }
        container.addView(developerModeCheckBox)
        layoutInflater.inflate(2131492960, container)

        val webViewDebuggingCheckBox = TitledCheckBoxView(this).apply {
            setTitle(getString(2131886323))
            setDescription(getString(2131886322))
            isChecked = webViewDebugging
            setCheckedChangeListener { buttonView, isChecked ->
                onWebViewDebuggingChanged(buttonView, isChecked)
            }
        }
        container.addView(webViewDebuggingCheckBox)
        layoutInflater.inflate(2131492960, container)

        val cacheBusterCheckBox = TitledCheckBoxView(this).apply {
            setTitle(getString(2131886287))
            setDescription(getString(2131886286))
            isChecked = cacheBuster
            setCheckedChangeListener { buttonView, isChecked ->
                onCacheBusterChanged(buttonView, isChecked)
            }
        }
        container.addView(cacheBusterCheckBox)
        layoutInflater.inflate(2131493077, container)

        val cacheHeader = SectionHeaderView(this).apply {
            setText(getString(2131886296))
        }
        container.addView(cacheHeader)

        // Styled entirely in code. The text colour and the end-icon tint come from the same theme
        // attribute, and the height, paddings and icon gap are converted from dp to pixels.
        val clearCacheButton = CustomFontButton(this).apply {
            setTextColor(MaterialColors.getColor(this, 2130968828))
            background = ResourcesCompat.getDrawable(
                resources,
                2131231001,
                theme
            )
            height = ScreenUtils.dpToPx(43f, this@DeveloperSettingsActivity)
            setPadding(
                ScreenUtils.dpToPx(17f, this@DeveloperSettingsActivity),
                0,
                ScreenUtils.dpToPx(11f, this@DeveloperSettingsActivity),
                0
            )
            // Setting this to null removes any press animation the theme would attach, such as
            // elevation changes.
            stateListAnimator = null
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 2131231190, 0)
            // With resolveRefs true, typedValue.resourceId ends up holding the resource the
            // attribute points to. ContextCompat then loads that resource as a colour state list
            // for the icon tint.
            val typedValue = TypedValue()
            theme.resolveAttribute(
                2130968828,
                typedValue,
                true
            )
            TextViewCompat.setCompoundDrawableTintList(
                this,
                ContextCompat.getColorStateList(
                    this@DeveloperSettingsActivity,
                    typedValue.resourceId
                )
            )
            compoundDrawablePadding =
                ScreenUtils.dpToPx(6f, this@DeveloperSettingsActivity)
            isAllCaps = false
            text = getString(2131886294)
            setOnClickListener { showClearCookiesDialog() }
        }
        container.addView(clearCacheButton)
        (clearCacheButton.layoutParams as LinearLayout.LayoutParams).apply {
            gravity = Gravity.CENTER
            width = -2
        }
        layoutInflater.inflate(2131493077, container)
    }

    /**
     * addCallback(this) binds the callback to this activity's lifecycle. With a restart pending,
     * it calls UrlHelper.restartApp and stays enabled. Otherwise it hands the press on to the next
     * handler.
     */
    private fun registerBackCallback() {
        backCallback = onBackPressedDispatcher.addCallback(this) {
            if (restartRequired) {
                UrlHelper.restartApp(this@DeveloperSettingsActivity)
            } else {
                // The callback must be disabled before re-dispatching. If it stayed enabled, the
                // dispatcher would call this same callback again and loop.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * The positive button clears cookies. The negative button passes a null listener, which on an
     * alert dialog just dismisses it.
     */
    private fun showClearCookiesDialog() {
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(2131886295))
            .setMessage(getString(2131886291))
            .setCancelable(true)
            .setPositiveButton(
                getString(2131886293)
            ) { _, _ ->
                clearAllCookiesAndNotify()
            }
            .setNegativeButton(getString(2131886292), null)
            .create()
        DialogStyler.INSTANCE.styleDialog(dialog)
    }

    /**
     * Both buttons share this reset dialog but lead to different follow-ups. Positive opens
     * showHomeUrlDialog to type a URL, and negative opens showPinDialog to build one from a PIN.
     */
    private fun showResetDialog() {
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(getString(2131886305))
            .setMessage(getString(2131886304))
            .setCancelable(true)
        builder.setPositiveButton(
            getString(2131886303)
        ) { _, _ ->
            showHomeUrlDialog()
        }
        builder.setNegativeButton(
            getString(2131886302)
        ) { _, _ ->
            showPinDialog()
        }
        DialogStyler.INSTANCE.styleDialog(builder.create())
    }

    /**
     * Prefills the stored customer URL, or the customer_management_base_url config property when
     * none is stored. On save, a missing trailing slash is added, e.g. "x/api" becomes "x/api/".
     * The value is then stored, passed to MainApplication and flagged as needing a restart, and
     * cached URLs are cleared.
     */
    private fun showCustomerUrlDialog() {
        // The data store read happens inside a coroutine, so the whole dialog is built there.
        lifecycleScope.launch {
            val customerUrl = MainApplication.getInstance().dataStoreManager.getString(
                PreferenceKeys.customerUrlKey(),
                "",
                this@DeveloperSettingsActivity
            )

            val currentUrl = if (customerUrl.isEmpty()) {
                MainApplication.getInstance().getConfigProperty("customer_management_base_url")
            } else {
                customerUrl
            }

            val builder = MaterialAlertDialogBuilder(this@DeveloperSettingsActivity)
            builder.setTitle(
                getString(2131886288)
            )

            val editText = EditText(this@DeveloperSettingsActivity).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                setTextColor(MaterialColors.getColor(this, 2130968840))
                append(currentUrl)
            }

            builder.setView(editText)
            // Not cancelable, so back or an outside tap cannot close it; only its two buttons end
            // it.
            builder.setCancelable(false)
            builder.setPositiveButton(
                getString(2131886327)
            ) { _, _ ->
                var newUrl = editText.text.toString()

                // An empty entry is stored as empty, with no slash added. Because the prefill
                // treats an empty stored value as unset, the next dialog shows the config default
                // again.
                if (!StringUtils.isNullOrEmpty(newUrl) &&
                    !newUrl.endsWith("/")
                ) {
                    newUrl = "$newUrl/"
                }

                MainApplication.getInstance().dataStoreManager.putString(
                    PreferenceKeys.customerUrlKey(),
                    newUrl,
                    this@DeveloperSettingsActivity
                )
                MainApplication.getInstance().setDevCustomerUrl(newUrl)

                restartRequired = true

                UrlUtils.INSTANCE.resetCachedUrls()
                // Shows the saved URL, or the config default when the entry was empty, after a 200
                // ms delay.
                showUrlToast(UrlTarget.CUSTOMER_MANAGEMENT, newUrl)
            }

            builder.setNegativeButton(
                getString(2131886326)
            ) { dialog, _ ->
                dialog.cancel()
            }

            DialogStyler.INSTANCE.styleDialog(builder.create())
            // The cast in setTextMargins relies on the EditText already having
            // FrameLayout.LayoutParams when this runs. With null or other params, the cast throws.
            setTextMargins(editText)
            focusText(editText)
        }
    }

    /**
     * Same flow as the customer URL dialog, but for the home URL key and the home_url config
     * property. Here cached URLs are reset before restartRequired is set; both happen in the same
     * click handler.
     */
    private fun showHomeUrlDialog() {
        lifecycleScope.launch {
            val homeUrl = MainApplication.getInstance().dataStoreManager.getString(
                PreferenceKeys.homeUrlKey(),
                "",
                this@DeveloperSettingsActivity
            )

            val currentUrl = if (homeUrl.isEmpty()) {
                MainApplication.getInstance().getConfigProperty("home_url")
            } else {
                homeUrl
            }

            val builder = MaterialAlertDialogBuilder(this@DeveloperSettingsActivity)
            builder.setTitle(
                getString(2131886305)
            )

            val editText = EditText(this@DeveloperSettingsActivity).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                append(currentUrl)
                setTextColor(MaterialColors.getColor(this, 2130968840))
            }

            builder.setView(editText)
            builder.setCancelable(false)
            builder.setPositiveButton(
                getString(2131886327)
            ) { _, _ ->
                var newUrl = editText.text.toString()

                if (!StringUtils.isNullOrEmpty(newUrl) &&
                    !newUrl.endsWith("/")
                ) {
                    newUrl = "$newUrl/"
                }

                MainApplication.getInstance().dataStoreManager.putString(
                    PreferenceKeys.homeUrlKey(),
                    newUrl,
                    this@DeveloperSettingsActivity
                )
                MainApplication.getInstance().setDevHomeUrl(newUrl)

                UrlUtils.INSTANCE.resetCachedUrls()
                restartRequired = true

                showUrlToast(UrlTarget.HOME, newUrl)
            }

            builder.setNegativeButton(
                getString(2131886326)
            ) { dialog, _ ->
                dialog.cancel()
            }

            DialogStyler.INSTANCE.styleDialog(builder.create())
            setTextMargins(editText)
            focusText(editText)
        }
    }

    /**
     * Prefills the stored home URL, or the home_url config property, with "a-" appended. The
     * confirmed text is stored nowhere and does not touch restartRequired.
     */
    private fun showUrlTestDialog() {
        lifecycleScope.launch {
            val homeUrl = MainApplication.getInstance().dataStoreManager.getString(
                PreferenceKeys.homeUrlKey(),
                "",
                this@DeveloperSettingsActivity
            )

            val currentUrl = (if (homeUrl.isEmpty()) {
                MainApplication.getInstance().getConfigProperty("home_url")
            } else {
                homeUrl
            }) + "a-"

            val builder = MaterialAlertDialogBuilder(this@DeveloperSettingsActivity)
            builder.setTitle(
                getString(2131886315)
            )

            val editText = EditText(this@DeveloperSettingsActivity).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                append(currentUrl)
                setTextColor(MaterialColors.getColor(this, 2130968840))
            }

            builder.setView(editText)
            builder.setCancelable(false)
            builder.setPositiveButton(
                getString(2131886327)
            ) { _, _ ->
                val testUrl = editText.text.toString()

                // Miscellaneous URLs are opened through UrlHelper.openUrl only if they have a host
                // or are mailto links; otherwise an error toast appears. All other URLs go to
                // openExternal together with the current restartRequired flag.
                if (UrlUtils.INSTANCE.isMiscellaneous(testUrl)) {
                    if (UrlUtils.INSTANCE.hasHost(testUrl) || UrlUtils.INSTANCE.isMailto(testUrl)) {
                        UrlHelper.openUrl(testUrl, this@DeveloperSettingsActivity)
                    } else {
                        ToastHelper.INSTANCE.showLongToast(
                            this@DeveloperSettingsActivity,
                            2131886317
                        )
                    }
                } else {
                    UrlHelper.openExternal(
                        testUrl,
                        this@DeveloperSettingsActivity,
                        restartRequired
                    )
                }
            }

            builder.setNegativeButton(
                getString(2131886326)
            ) { dialog, _ ->
                dialog.cancel()
            }

            DialogStyler.INSTANCE.styleDialog(builder.create())
            setTextMargins(editText)
            focusText(editText)
        }
    }

    /**
     * Builds a home URL from a PIN and a string template, then runs the same store,
     * pass-to-MainApplication, cache reset and restart steps as a typed home URL. Unlike the typed
     * flow, no trailing slash is added.
     */
    private fun showPinDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(
            getString(2131886285)
        )

        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(MaterialColors.getColor(this, 2130968840))
        }

        builder.setView(editText)
        builder.setCancelable(false)
        builder.setPositiveButton(
            getString(2131886327)
        ) { _, _ ->
            val pin = editText.text.toString()
            // An empty entry falls back to "0000". The PIN stays a string, so leading zeros
            // survive, e.g. "0042" is inserted as is.
            val actualPin = if (StringUtils.isNullOrEmpty(pin)) "0000" else pin
            // Inserts the entered PIN into the template and stores the result as home URL
            val token = getString(2131886340)
                .replace("%1s", actualPin)

            MainApplication.getInstance().dataStoreManager.putString(
                PreferenceKeys.homeUrlKey(),
                token,
                this
            )
            MainApplication.getInstance().setDevHomeUrl(token)

            UrlUtils.INSTANCE.resetCachedUrls()

            restartRequired = true

            showUrlToast(UrlTarget.HOME, token)
        }

        builder.setNegativeButton(
            getString(2131886326)
        ) { dialog, _ ->
            dialog.cancel()
        }

        DialogStyler.INSTANCE.styleDialog(builder.create())
        setTextMargins(editText)
        focusText(editText)
    }

    /**
     * A stored dev version code of 0 counts as unset, so the field is then prefilled with the
     * app's real version code.
     */
    private fun showDevVersionDialog() {
        var currentVersion = PushPreferences.getDevVersionCode()

        if (currentVersion == 0) {
            currentVersion = AppInfo.versionCode(MainApplication.getInstance())
        }

        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(
            getString(2131886318)
        )
        builder.setMessage(
            2131886319
        )

        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(MaterialColors.getColor(this, 2130968840))
            append(currentVersion.toString())
        }

        builder.setView(editText)
        builder.setCancelable(false)
        builder.setPositiveButton(
            getString(2131886327)
        ) { _, _ ->
            val versionText = editText.text.toString()
            // Empty input is turned into "0" and stores 0. A number too large for Int, such as
            // eleven nines, throws NumberFormatException and also stores 0.
            val actualVersion = if (StringUtils.isNullOrEmpty(versionText)) "0" else versionText

            try {
                val version = actualVersion.toInt()
                PushPreferences.setDevVersionCode(version)
                showDevVersionToast(version)
            } catch (e: NumberFormatException) {
                Log.e(
                    "DeveloperSettings",
                    "Error parsing developer version code from $actualVersion"
                )
                PushPreferences.setDevVersionCode(0)
                showDevVersionToast(0)
            }
        }

        builder.setNegativeButton(
            getString(2131886326)
        ) { dialog, _ ->
            dialog.cancel()
        }

        DialogStyler.INSTANCE.styleDialog(builder.create())
        setTextMargins(editText)
        focusText(editText)
    }

    /**
     * The margins are raw pixels, not dp, so their visual size differs with screen density.
     */
    private fun setTextMargins(editText: EditText) {
        val layoutParams = editText.layoutParams as FrameLayout.LayoutParams
        layoutParams.leftMargin = 50
        layoutParams.rightMargin = 50
        layoutParams.topMargin = 50
        layoutParams.bottomMargin = 50
        editText.layoutParams = layoutParams
    }

    /**
     * showSoftInput only takes effect on a view that is focused inside a visible window. So after
     * requestFocus, the keyboard call is posted with a 200 ms delay.
     */
    private fun focusText(editText: EditText) {
        editText.requestFocus()
        editText.postDelayed({
            showKeyboard(editText)
        }, 200L)
    }

    private fun showKeyboard(editText: EditText) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(editText, 0)
    }

    /**
     * The confirmation toast uses the application instance as context rather than this activity.
     */
    private fun clearAllCookiesAndNotify() {
        CookieUtils.INSTANCE.clearCookies()
        ToastHelper.INSTANCE.showShortToast(
            MainApplication.getInstance(),
            2131886297
        )
    }

    /**
     * Both cases post a long toast after 200 ms. For 0, a negative value or the real version code,
     * the message carries only the current version. For any other positive value it carries both,
     * e.g. real 500 and entered 510 gives the two-argument message, while entered 500 gives the
     * one-argument one.
     */
    private fun showDevVersionToast(newVersion: Int) {
        val currentVersion = AppInfo.versionCode(MainApplication.getInstance())
        val container = findViewById<LinearLayout>(2131296855)

        if (newVersion > 0 && newVersion != currentVersion) {
            container.postDelayed({
                ToastHelper.INSTANCE.showLongToast(
                    this,
                    2131886321,
                    newVersion,
                    currentVersion
                )
            }, 200L)
        } else {
            container.postDelayed({
                ToastHelper.INSTANCE.showLongToast(
                    this,
                    2131886320,
                    currentVersion
                )
            }, 200L)
        }
    }

    /**
     * Pairs each target with its config default and message id. The "" to 0 branch is never taken,
     * because UrlTarget has only the two values tested here.
     */
    private fun showUrlToast(target: UrlTarget, inputUrl: String) {
        val currentUrl = if (target == UrlTarget.HOME) {
            MainApplication.getInstance().getConfigProperty("home_url") to 2131886306
        } else {
            if (target == UrlTarget.CUSTOMER_MANAGEMENT) {
                MainApplication.getInstance().getConfigProperty("customer_management_base_url") to 2131886289
            } else {
                "" to 0
            }
        }

        val (url, messageRes) = currentUrl
        val container = findViewById<LinearLayout>(2131296855)

        container.postDelayed({
            // An empty saved entry shows the config default, which matches what the dialogs
            // prefill the next time they open.
            val actualUrl = if (StringUtils.isNullOrEmpty(inputUrl)) url else inputUrl
            ToastHelper.INSTANCE.showLongToast(this, messageRes, actualUrl)
        }, 200L)
    }

    companion object

    /**
     * Selects which config property and message resource showUrlToast uses.
     */
    private enum class UrlTarget {
        HOME,
        CUSTOMER_MANAGEMENT
    }
}
