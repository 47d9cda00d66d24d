/*
 * Robolectric tests of the widget configuration screen, opened as a launcher would with the
 * configure action for widget id 5. open builds the activity through setup. tap finds the list row
 * whose Preference key matches and clicks it. The tests check the settings stored on opening, a
 * toggle, a multi-select dialog's stored result, and the preference type and result code in night
 * mode.
 */
package de.tordevo.android.app.spon.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.preference.Preference
import android.widget.ListView
import app.session.PushPreferences
import de.tordevo.android.app.spon.widget.WidgetHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetConfigurationTest {
    private fun open(): WidgetConfigurationActivity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
        return Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup().get()
    }

    /** Taps the row of setting [key] in the screen's list. */
    private fun tap(screen: WidgetConfigurationActivity, key: String) {
        val list = screen.findViewById<ListView>(android.R.id.list)
        // Rows that aren't a Preference are skipped; a missing key makes first throw.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        list.performItemClick(null, position, position.toLong())
    }

    @Test
    fun theScreenStoresTheDefaultsAndTheChosenFeeds() {
        val screen = open()
        // the defaults are stored at once, so the widgets count as configured
        assertEquals("300000", PushPreferences.getWidgetConfigString("widget_config_update_interval"))
        assertEquals("20", PushPreferences.getWidgetConfigString("widget_config_max_items"))
        tap(screen, "widget_config_all_feeds")
        // The getter's fallback is true, so false here can only come from the stored tap.
        assertTrue(!PushPreferences.getWidgetConfigBoolean("widget_config_all_feeds", true))
        tap(screen, "widget_config_feed_source")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(5, dialog.listView.adapter.count)
        // Picks row 3 of the five choices before confirming.
        dialog.listView.performItemClick(null, 3, 3)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the main looper run the work posted by the dialog before the stored setting is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals("schlagzeilenOV=I=XseparatorX=I=VOpolitik", PushPreferences.getWidgetConfigString("widget_config_feed_source"))
    }

    @Test
    fun inNightModeTheScreenUsesTheNightSettings() {
        // Set before open, so the screen is built with the night setting already in place.
        PushPreferences.setDarkModeSetting("dark_mode_on")
        val screen = open()
        @Suppress("DEPRECATION")
        assertTrue(screen.findPreference("widget_config_feed_source") is NightMultiSelectListPreference)
        // Without RESULT_OK a launcher drops the widget it asked to configure, so the screen must
        // set it even without changes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
