/*
 * Shows a single-choice dialog for dark mode on, off or system, styled through DialogStyler.
 * Picking an item applies the matching AppCompat night mode at once, stores the choice in
 * PushPreferences, refreshes home-screen widgets when the stored value changed, and closes the
 * dialog.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.session.PushPreferences;
import app.util2.AppInfo;
import app.widget.WidgetHelper;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;
import kotlin.jvm.internal.Intrinsics;

/**
 * Settings dialog that lets the user choose between always-on, always-off, or system-controlled dark mode.
 */
public final class ThemeDialog {
    public static final ThemeDialog INSTANCE = new ThemeDialog();

    private ThemeDialog() {}

    public final void showThemeDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        // The label of the third option depends on whether the device supports automatic night
        // mode, matching the mode onThemeSelected picks for it.
        String darkModeSystem = context.getString(AppInfo.supportsAutoNightMode() ? 2131886277 : 2131886281);
        String darkMode = PushPreferences.getDarkModeSetting();
        // Maps the stored setting to a row: on is 0 and off is 1, while anything else, including
        // no stored value, preselects the system row 2.
        int savedSelection = Intrinsics.areEqual(darkMode, "dark_mode_on") ? 0 : Intrinsics.areEqual(darkMode, "dark_mode_off") ? 1 : 2;
        // modes and values are parallel arrays, so the row index the listener receives selects the
        // key stored for that label.
        String[] modes = {
                "dark_mode_on", "dark_mode_off", "dark_mode_system"
        };
        String[] values = {
                context.getString(2131886280),
                context.getString(2131886279),
                darkModeSystem
        };
        builder.setTitle(context.getString(2131886282))
                .setSingleChoiceItems((CharSequence[]) values, savedSelection, (dialog, selection) -> onThemeSelected(modes, context, dialog, selection))
                .setNegativeButton(2131886278, (dialog, selection) -> onThemeCancelled(dialog, selection));

        DialogStyler styler = DialogStyler.INSTANCE;
        AlertDialog created = builder.create();
        styler.styleDialog(created);
    }

    private static final void onThemeSelected(String[] modes, Context context, DialogInterface dialog, int selection) {
        String string = modes[selection];
        // Matches the key by hash code and then by equals; 2 forces night, 1 forces day, and the
        // system option uses 3 (battery saver) or -1 (follow system) depending on device support.
        switch (string.hashCode()) {
            case 51147314:
                if (string.equals("dark_mode_on")) {
                    AppCompatDelegate.setDefaultNightMode(2);
                    break;
                }
                break;
            case 1585566588:
                if (string.equals("dark_mode_off")) {
                    AppCompatDelegate.setDefaultNightMode(1);
                    break;
                }
                break;
            case -303532798:
                if (string.equals("dark_mode_system")) {
                    AppCompatDelegate.setDefaultNightMode(AppInfo.supportsAutoNightMode() ? 3 : -1);
                    break;
                }
                break;
        }
        // The old value is read before the new one is written so the widget refresh runs only on a
        // real change; choosing the already selected row just re-applies the mode and closes the
        // dialog.
        String darkMode = PushPreferences.getDarkModeSetting();
        PushPreferences.setDarkModeSetting(modes[selection]);
        if (!Intrinsics.areEqual(darkMode, modes[selection])) {
            INSTANCE.refreshWidgets(context);
        }
        dialog.dismiss();
    }

    /**
     * Each provider is updated only when WidgetHelper reports placed widgets of that size.
     */
    private void refreshWidgets(Context context) {
        if (WidgetHelper.hasSmallWidgets(context)) {
            SmallWidgetProvider.companion2.updateWidgets(context);
        }
        if (WidgetHelper.hasLargeWidgets(context)) {
            LargeWidgetProvider.reloadAndUpdate(context);
        }
    }

    /**
     * Cancelling changes nothing: neither the night mode nor the stored preference is touched.
     */
    private static final void onThemeCancelled(DialogInterface dialog, int selection) {
    }
}
