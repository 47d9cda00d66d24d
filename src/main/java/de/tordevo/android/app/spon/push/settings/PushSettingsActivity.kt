package de.tordevo.android.app.spon.push.settings

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.ui.BaseActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.analytics.PreferenceKeys
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.launch
import navigation.ActivityLauncher
import app.util2.AppInfo
import app.session.PushPreferences
import app.push2.PushTagManager
import app.push2.RatingDialogHelper
import app.push3.PushSettingsGroup
import app.push3.PushSettingsListener
import pushsettings.PushSettingsViewModel
import app.push.RegistrationPolicy
import app.util.DialogStyler
import app.util.ToastHelper
import app.ui.widgets.HeadlineView
import app.ui.widgets.InfoTextView
import app.ui.widgets.InflatedLayoutView
import app.ui.widgets.LinkTextView
import app.ui.widgets.OnLinkClickedListener
import app.ui.widgets.OnSwitchChangedListener
import app.ui.widgets.PushGroupView
import app.ui.widgets.PushSwitchView
import widgets.SeparatorView
import widgets.SpacerView
import java.lang.ref.WeakReference

class PushSettingsActivity :
    BaseActivity(), PushSettingsListener, OnSwitchChangedListener, OnLinkClickedListener {
    private var subscribedTags: List<String>? = null
    private var cachedScrollView: NestedScrollView? = null

    // looked up again on every access as long as the view has not been found
    private val scrollView: NestedScrollView
        get() {
            if (cachedScrollView == null) {
                cachedScrollView = findViewById(R.id.settings_scroll_view)
            }
            // The cache is filled only once the view has been found; the getter throws if the
            // layout has no settings_scroll_view.
            return cachedScrollView!!
        }
    private var scrollPosition = 0
    private val viewModel: PushSettingsViewModel by viewModels()
    private var backCallback: OnBackPressedCallback? = null

    // switch listener for the global push notification settings
    private val globalToggleListener = object : OnSwitchChangedListener {
        override fun onSwitchChanged(pushSettingsTagKey: String, isChecked: Boolean) {
            // The tag key is ignored; this switch only changes the global sound preference.
            if (isChecked) {
                PushPreferences.enableC2dmSound()
            } else {
                PushPreferences.disableC2dmSound()
            }
        }
    }

    // switch listener for the global vibration settings
    private val alternateToggleListener = object : OnSwitchChangedListener {
        override fun onSwitchChanged(pushSettingsTagKey: String, isChecked: Boolean) {
            if (isChecked) {
                PushPreferences.enableC2dmVibrate()
            } else {
                PushPreferences.disableC2dmVibrate()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // the last used scroll position is no longer valid after a configuration change
        scrollPosition = 0
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_push_settings
    }

    override fun getBackCallback(): OnBackPressedCallback? {
        // Null until registerBackCallback has run in onCreate.
        return backCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiHelper.applyEdgeToEdge(this)

        // add a callback to handle back presses
        registerBackCallback()

        // retrieve the current subscribed tags
        subscribedTags = PushPreferences.getSubscribedTags()

        // check for play services before doing anything else
        // check for notification permissions
        checkPlayServices()
    }

    override fun onPause() {
        super.onPause()
        saveTagChanges()
    }

    override fun onResume() {
        super.onResume()

        // refresh the visibility of the notifications disabled banner on the root group
        if (viewModel.getCurrentGroupKey() == "root_group" && AppInfo.usesSystemNotificationSettings()) {
            val banner = findViewById<View?>(R.id.notifications_disabled_banner)
            if (banner != null) {
                banner.visibility = if (areNotificationsEnabled2()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Starting from the stored subscriptions keeps every tag the model never loaded; only keys in
     * getAllTagKeys() can be added or removed. Example: subscribed [a, b], model keys {b, c}, b
     * off and c on, gives [a, c].
     */
    private fun saveTagChanges() {
        // initialize the updated tag list based on current subscriptions:
        // if any of the are not selected in the settings, they will be removed, as expected
        val updatedList = ArrayList<String>()
        subscribedTags?.let { updatedList.addAll(it) }

        // iterate over all tag keys that are stored in the model object
        for (key in viewModel.getAllTagKeys()) {
            // if the tag key was selected and is not already in the tag list, add it
            if (viewModel.isTagSelected(key) && !updatedList.contains(key)) {
                Log.d("FCM_LOGGING", "adding push tag $key to updated list")
                updatedList.add(key)
            } else if (!viewModel.isTagSelected(key) && updatedList.contains(key)) {
                // if the tag key is not selected and present in the current list, remove it
                Log.d("FCM_LOGGING", "removing push tag $key from updated list")
                updatedList.remove(key)
            }
        }
        // Runs on every onPause, so all switch changes made since the last pause are sent together
        // when the screen leaves the foreground.
        PushTagManager.syncPushTagsForSourceIds(updatedList, RegistrationPolicy.FAILURE_ONLY)
    }

    // register the back button callback that will allow the back navigation to be
    // customized depending on the current settings group being displayed
    private fun registerBackCallback() {
        val dispatcher = onBackPressedDispatcher
        backCallback =
            dispatcher.addCallback(
                this
            ) { handleBackPressed(this@PushSettingsActivity, this) }
    }

    private fun handleBackPressed(
        activity: PushSettingsActivity,
        onBack: OnBackPressedCallback
    ) {
        // check if the history is empty
        if (!activity.viewModel.hasGroupHistory()) {
            // if yes, remove the callback and pass the back press to the dispatcher
            onBack.isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        } else {
            // if the history is not empty, pop the last ID and show it instead
            val savedId = activity.viewModel.popGroupKey()
            activity.viewModel.setCurrentGroupKey(savedId)
            activity.showPushSettings(savedId, true)
        }
    }

    private fun addNotificationsDisabledBanner(layout: LinearLayout) {
        val disabledBanner = LinkTextView(this)
        // The initial visibility comes from the system notification setting when the root group is
        // built.
        if (areNotificationsEnabled2()) {
            disabledBanner.visibility = View.GONE
        } else {
            disabledBanner.visibility = View.VISIBLE
        }

        // the fixed id lets onResume find the banner again; it is removed with the group's views
        disabledBanner.id = R.id.notifications_disabled_banner
        viewModel.getPendingViewIds().add(disabledBanner.id)
        layout.addView(disabledBanner)
    }

    // this method will add the global push notifications switch, the global vibration switch
    // and a separator to the root layout.
    private fun addRootGroupSwitches(layout: LinearLayout) {
        // 1. root layout "header"
        val rootLayoutHeader = InflatedLayoutView(this)
        registerView(rootLayoutHeader)
        layout.addView(rootLayoutHeader)

        // 2. global push setting switch
        // initially, the switch state will be set to the stored preference
        val globalToggle = PushSwitchView(this)
        globalToggle.setTitle(getString(R.string.settings_push_global_toggle_title))
        globalToggle.setDescription(getString(R.string.settings_push_global_toggle_description))
        registerView(globalToggle)
        layout.addView(globalToggle)
        // The stored state is applied before the listener is attached, so setting the initial
        // value is never reported as a user change. The same order holds for the vibration switch
        // and the tag switches.
        globalToggle.setChecked(PushPreferences.isC2dmSoundEnabled())
        globalToggle.setOnSwitchChangedListener(globalToggleListener)

        // 3. global vibration setting switch
        // initially, the switch state will be set to the stored preference
        val alternateToggle = PushSwitchView(this)
        alternateToggle.setTitle(getString(R.string.settings_push_global_alternate_toggle_title))
        alternateToggle.setDescription(
            getString(R.string.settings_push_global_alternate_toggle_description))
        registerView(alternateToggle)
        layout.addView(alternateToggle)
        alternateToggle.setChecked(PushPreferences.isC2dmVibrateEnabled())
        alternateToggle.setOnSwitchChangedListener(alternateToggleListener)

        // 4. root group separator view
        val separatorView = SeparatorView(this)
        registerView(separatorView)
        layout.addView(separatorView)
    }

    private fun areNotificationsEnabled2(): Boolean {
        val notificationManager =
            this.getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager

        return notificationManager.areNotificationsEnabled()
    }

    private fun checkPlayServices() {
        val playServices = GoogleApiAvailability.getInstance()
        val result = playServices.isGooglePlayServicesAvailable(MainApplication.instance.applicationContext)
        if (result == ConnectionResult.SUCCESS) {
            // register this activity as listener through a weak reference
            MainApplication.instance.getDeviceConfig().addListener(WeakReference(this))
            askForNotificationPermission()
        } else {
            // When Play Services is unavailable, the dialog's button callback finishes the
            // activity and no settings are loaded.
            RatingDialogHelper.showDialog(
                this,
                result,
                { _: DialogInterface?, _: Int -> this.finish() },
                false
            )
        }
    }

    /**
     * Listeners are cleared before removal so detached switches and group rows can no longer call
     * back into this activity. The id list is emptied afterwards so the next group starts with
     * none pending.
     */
    private fun removeViews(layout: LinearLayout) {
        for (id in viewModel.getPendingViewIds()) {
            // retrieve the view so that its listener can be cleared
            val child = layout.findViewById<View?>(id)

            // if this is a switch view, clear the listener
            if (child is PushSwitchView) {
                child.clearListener()
            }

            // if this is a group view, clear the listener
            if (child is PushGroupView) {
                child.clearListener()
            }

            // finally, remove the view
            layout.removeView(child)
        }
        viewModel.getPendingViewIds().clear()
    }

    private fun showPushSettings(itemKey: String, loadFromCache: Boolean) {
        val settingsLayout = findViewById<LinearLayout>(R.id.settings_layout)

        // remove all views associated with the current push setting
        removeViews(settingsLayout)

        // retrieve the current push setting group for this ID
        val currentGroup = viewModel.getGroup(itemKey)

        // show headline view
        val headlineView = HeadlineView(this)
        val isRootGroup = itemKey == "root_group"

        var groupTitle: String? = null
        // The root group always shows a fixed headline. Other groups show their title in upper
        // case, or no headline when the group or its title is null.
        if (isRootGroup) {
            groupTitle = getString(R.string.settings_push_headline_imprint)
        } else if (currentGroup != null) {
            groupTitle = currentGroup.title?.uppercase()
        }

        headlineView.setHeadline(groupTitle)
        registerView(headlineView)
        settingsLayout.addView(headlineView)

        // root group: add either the notifications disabled banner or the global switches
        if (isRootGroup) {
            if (AppInfo.usesSystemNotificationSettings()) {
                addNotificationsDisabledBanner(settingsLayout)
            } else {
                addRootGroupSwitches(settingsLayout)
            }
        }

        // sports group without any tags or subgroups: add text information
        if (itemKey == "sports_matches_group" &&
            (currentGroup?.tags.isNullOrEmpty() &&
                    currentGroup?.groups.isNullOrEmpty())
        ) {
            val infoText = InfoTextView(this)
            infoText.setInfoText(getString(R.string.settings_push_sport_group_info))
            registerView(infoText)
            settingsLayout.addView(infoText)
        }

        // 1. insert all settings for push notification topics in a loop
        val tags = currentGroup?.tags
        tags?.forEachIndexed { index, subscription ->
            val tagToggle = PushSwitchView(this)
            tagToggle.pushSettingsTagKey = subscription.key
            tagToggle.setTitle(subscription.title)
            tagToggle.setDescription(subscription.description)
            registerView(tagToggle)
            settingsLayout.addView(tagToggle)
            // A local change from this session takes priority over the stored subscription; tags
            // with neither are shown as off, including when subscribedTags is null.
            setSwitchState(tagToggle, subscription.key)
            tagToggle.setOnSwitchChangedListener(this)

            // Separators only go between items. Example: three tags give separators after the
            // first and second only.
            if (index < tags.size - 1) {
                // avoid adding separator for last item in loop
                val separatorView1 = SeparatorView(this)
                registerView(separatorView1)
                settingsLayout.addView(separatorView1)
            }
        }

        // separator and header for push groups for root group
        if (isRootGroup) {
            val separatorView3 = SpacerView(this)
            registerView(separatorView3)
            settingsLayout.addView(separatorView3)

            // add a section header for group entries
            val groupHeadlineView = HeadlineView(this)
            groupHeadlineView.setHeadline((getString(R.string.settings_push_group_items_headline)))
            registerView(groupHeadlineView)
            settingsLayout.addView(groupHeadlineView)
        }

        // 2. insert all push settings groups whose parent group is the current group;
        // use the selection count to sort the groups from fewest items selected to the most
        val groups = currentGroup?.groups
        // sortedBy is stable, so groups with equal selectedCount keep the map's iteration order.
        groups?.values?.sortedBy { it.selectedCount }
            ?.forEachIndexed { index, group ->
                // add the groups for the entries of this map in a loop
                val groupEntry = PushGroupView(this)
                groupEntry.pushSettingsGroupKey = group.key
                groupEntry.setTitle(group.title)
                groupEntry.setDescription(group.description)
                registerView(groupEntry)
                settingsLayout.addView(groupEntry)
                groupEntry.setOnLinkClickedListener(this)

                // add separator for everything but the last entry
                if (index < groups.size - 1) {
                    val separatorView2 = SeparatorView(this)
                    registerView(separatorView2)
                    settingsLayout.addView(separatorView2)
                }
            }

        // after we're done, set the scroll position to the correct value:
        // this is done asynchronously since the scroll view is not fully rendered at this point
        val newPosition = if (loadFromCache) this.scrollPosition else 0
        val activity = this
        // post defers the scroll until after the new views are laid out. The cached position is
        // used only when going back; a newly opened group starts at the top.
        scrollView.post { activity.restoreScrollPosition(activity, newPosition) }
    }

    private fun restoreScrollPosition(activity: PushSettingsActivity, position: Int) {
        activity.scrollView.scrollTo(0, position)
    }

    /**
     * Every view added to the settings layout must pass through here: only the ids kept in the
     * view model are removed when another group is shown.
     */
    private fun registerView(view: View) {
        val currentId = View.generateViewId()
        view.id = currentId
        viewModel.getPendingViewIds().add(currentId)
    }

    private fun setSwitchState(toggle: PushSwitchView, tagKey: String) {
        // check whether a local change was registered for this tag key and use it, if that is the case
        if (viewModel.hasLocalChange(tagKey)) {
            val checked = viewModel.isTagSelected(tagKey)
            Log.d("FCM_LOGGING", "setting switch $tagKey to locally changed value: $checked")
            toggle.setChecked(checked)
        } else {
            // check whether the device is registered for the topic described by this tag and set the
            // state accordingly: the current subscription status is set to true, all other values
            // default to false
            if (subscribedTags?.contains(tagKey) == true) {
                Log.d("FCM_LOGGING", "setting switch $tagKey to subscribed value (true)")
                toggle.setChecked(true)
            } else {
                Log.d("FCM_LOGGING", "setting switch $tagKey to default value (false)")
                toggle.setChecked(false)
            }
        }
    }

    // shows a dialog that offers to open the notification settings, unless the user has
    // decided to not show it anymore
    private fun askForNotificationPermission() {
        if (AppInfo.canSkipNotificationWarning()) {
            return
        }

        lifecycleScope.launch {
            // check whether the user has decided to not show the warning dialog anymore
            val shouldShowWarning =
                MainApplication.instance.dataStoreManager.getBoolean(
                    PreferenceKeys.notificationsDisabledDialogKey,
                    true,
                    MainApplication.instance
                )
            if (shouldShowWarning) {
                // build dialog using the custom view and show it
                val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(this@PushSettingsActivity)
                    .setTitle(getString(R.string.settings_push_notifications_disabled_dialog_title))
                    .setMessage(getString(R.string.settings_push_notifications_disabled_dialog_text)).setCancelable(true)
                builder.setPositiveButton(R.string.settings_push_notifications_disabled_dialog_open_settings_label) { dialog: DialogInterface?, which: Int ->
                    dialog!!.cancel()
                    ActivityLauncher.openAppNotificationSettings(this@PushSettingsActivity)
                }
                    .setNegativeButton(R.string.settings_push_notifications_disabled_dialog_ignore_label) { dialog: DialogInterface?, which: Int ->
                        dialog!!.cancel()
                    }
                @SuppressLint("InflateParams") val customView =
                    View.inflate(this@PushSettingsActivity, R.layout.dialog_common_checkbox, null)
                val checkbox = customView.findViewById<CheckBox>(R.id.dialog_checkbox)
                checkbox.setOnClickListener { v: View ->
                    MainApplication.instance.dataStoreManager.putBoolean(
                        PreferenceKeys.notificationsDisabledDialogKey,
                        !checkbox.isChecked,
                        MainApplication.instance
                    )
                }
                checkbox.text =
                    getString(R.string.settings_push_notifications_disabled_dialog_checkbox_label)
                builder.setView(customView)
                val dialog: AlertDialog = builder.create()
                DialogStyler.INSTANCE.styleDialog(dialog)
            }
        }
    }

    // region PushSettingsListener method implementation
    override fun onPushSettingsLoaded(group: PushSettingsGroup?, fromCache: Boolean) {
        // don't update the UI if the activity is finishing
        if (isFinishing) return

        Log.d("FCM_LOGGING", "onPushSettingsLoaded: $group, $fromCache")
        // The UI is built only from a non-null group that was not served from cache; every other
        // result shows an error and closes the screen.
        if (group != null && !fromCache) {
            // hide progress bar
            findViewById<View>(R.id.loading_layout).visibility = View.GONE

            // store the received subscription data in the model
            viewModel.setLoadedGroup(group)

            // if no group ID is set at this point: the group that was returned should
            // be the root descriptor for the available push settings: use the ID in this case
            if (viewModel.getCurrentGroupKey().isNullOrEmpty()) {
                viewModel.setCurrentGroupKey(group.key)
            }

            // assemble the UI for the current group
            showPushSettings(viewModel.getCurrentGroupKey(), false)
        } else {
            Log.e("FCM_LOGGING", "Unable to get subscriptions; closing settings screen.")

            // show a message informing the user of the error and close the activity
            ToastHelper.INSTANCE.showLongToast(this, R.string.settings_push_general_error_message)
            finish()
        }
    }

    // endregion

    // region OnSwitchChangedListener implementation
    override fun onSwitchChanged(pushSettingsTagKey: String, isChecked: Boolean) {
        // forward the data to the view model; the changes are synchronized when the activity is paused
        viewModel.setTagSelected(pushSettingsTagKey, isChecked)
    }
    // endregion

    // region OnLinkClickedListener implementation
    override fun onLinkClicked(pushSettingsGroupKey: String) {
        // store the current scroll position so it can be restored when navigating back
        this.scrollPosition = scrollView.scrollY

        // first store the current group key in the ID history, then update the current ID
        viewModel.pushToHistory(viewModel.getCurrentGroupKey())
        viewModel.setCurrentGroupKey(pushSettingsGroupKey)

        // show the new push group settings
        showPushSettings(pushSettingsGroupKey, false)
    }

    // endregion
}
