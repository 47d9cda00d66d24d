/*
 * Drives a teaser bar in the activity layout that offers a one-tap push subscription for a single
 * tag. bind looks up and caches the bar's views. It hides the bar when the data is disabled or the
 * tag is already subscribed; otherwise it colors the bar, stores the tag in pendingSubscription
 * and resets the switch. The instance listens to its own switch, so each toggle passes
 * pendingSubscription and the new state to PushTagManager. Turning the switch on while the system
 * blocks notifications also builds a dialog that leads to the app's notification settings.
 */
package app.push.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import app.theme.ThemeAttrs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import navigation.ActivityLauncher
import app.push.RegistrationPolicy
import app.push2.PushTagManager
import app.session.PushPreferences
import app.util.DialogStyler
import app.util2.AppInfo
import app.util2.ColorUtils

public class PushBarSwitch : CompoundButton.OnCheckedChangeListener {
    private var layout: LinearLayout? = null
    private var text: TextView? = null
    private var switchView: SwitchMaterial? = null
    private var icon: ImageView? = null
    private var container: LinearLayout? = null
    private var hideIfDisabled = false

    /**
     * The tag the switch acts on. bind writes it each time the bar is shown, and onCheckedChanged
     * reads it.
     */
    private var pendingSubscription: String? = null

    /**
     * Because switchView stays cached, a later bind does not attach the listener again, so toggles
     * after this call no longer register tags.
     */
    public fun clearListener() {
        switchView?.setOnCheckedChangeListener(null)
    }

    private val isNotificationsEnabled: Boolean
        get() {
            val nm = MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            return nm.areNotificationsEnabled()
        }

    public fun bind(pushBarData: PushBarData, activity: AppCompatActivity) {
        findViews(activity)

        val shouldShow = pushBarData.isEnabled && !isSubscribed(pushBarData.tag)

        if (shouldShow) {
            bindPushBar(pushBarData, activity)

            // The tag is stored before the switch is reset. If the switch was checked, setting it
            // to false fires onCheckedChanged, which then calls registerRelativePushTag with this
            // new tag and false.
            pendingSubscription = pushBarData.tag
            switchView!!.isChecked = false
            text!!.text = activity.getString(R.string.teaser_text, pushBarData.title)

            layout!!.visibility = View.VISIBLE
            // Follows the hide_teaser_if_no_push flag read in findViews: VISIBLE when the flag is
            // true, GONE otherwise.
            container!!.visibility = if (hideIfDisabled) View.VISIBLE else View.GONE
        } else {
            layout!!.visibility = View.GONE
        }
    }

    private fun bindPushBar(pushBarData: PushBarData, activity: AppCompatActivity) {
        val attributeColor = ThemeAttrs.resolveColor(
            layout!!,
            R.attr.teaserBarContentColor
        )
        ColorUtils.INSTANCE.applyPushBarColors(
            activity,
            layout!!,
            icon!!,
            text!!,
            attributeColor,
            pushBarData.getLightColor(),
            pushBarData.getDarkColor()
        )
    }

    private fun isSubscribed(tag: String?): Boolean {
        val subscribedTags = PushPreferences.getSubscribedTags()
        // getSubscribedTags must not return null here, or the !! throws and bind fails.
        return subscribedTags!!.contains(tag)
    }

    private fun findViews(activity: AppCompatActivity) {
        // Each view is looked up only while its field is null and is then kept, so later binds
        // reuse the views found in the first activity passed in.
        if (layout == null) {
            layout = activity.findViewById<LinearLayout>(R.id.pushBarLayout)
        }
        if (text == null) {
            text = activity.findViewById<TextView>(R.id.pushBarText)
        }
        if (switchView == null) {
            switchView = activity.findViewById<SwitchMaterial>(R.id.pushBarSwitch)
            // The listener is attached only when the switch is first found.
            switchView!!.setOnCheckedChangeListener(this)
        }
        if (icon == null) {
            icon = activity.findViewById<ImageView>(R.id.pushBarIcon)
        }
        if (container == null) {
            container = activity.findViewById<LinearLayout>(R.id.pushBarContainer)
            // Read together with the container lookup, so the flag is loaded once per instance.
            hideIfDisabled = activity.getResources().getBoolean(R.bool.hide_teaser_if_no_push)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val tag = pendingSubscription

        // Nothing is registered when no tag was stored or it is empty. Otherwise the switch state
        // is passed as the subscribe flag.
        if (tag != null && !tag.isEmpty()) {
            PushTagManager.registerRelativePushTag(
                tag,
                isChecked,
                RegistrationPolicy.FAILURE_ONLY
            )
        }

        // The dialog is only considered when turning the switch on, with push enabled in the app
        // but notifications blocked by the system.
        if (isChecked && AppInfo.isPushEnabled() && !this.isNotificationsEnabled) {
            showNotificationDialog()
        }
    }

    private fun showNotificationDialog() {
        // Uses the application's current activity rather than the one given to bind, and does
        // nothing if there is none or it is finishing.
        val currentActivity = MainApplication.getInstance().currentActivity

        if (currentActivity != null && !currentActivity.isFinishing) {
            val title = currentActivity.getString(R.string.push_bar_ios_dialog_header)
            val message = currentActivity.getString(R.string.push_bar_ios_dialog_descriptions)

            val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_open_settings, DialogInterface.OnClickListener { dialog, id ->
                    this.openNotificationSettings(currentActivity, dialog, id)
                })
            builder.setNegativeButton(R.string.cancel_button_title, DialogInterface.OnClickListener { dialog, id ->
                this.onDialogCancel(dialog, id)
            })

            val dialog: AlertDialog = builder.create()
            DialogStyler.INSTANCE.styleDialog(dialog)
        }
    }

    private fun openNotificationSettings(activity: Activity, dialog: DialogInterface, id: Int) {
        dialog.cancel()
        ActivityLauncher.openAppNotificationSettings(activity)
    }

    private fun onDialogCancel(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
