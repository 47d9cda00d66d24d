package de.tordevo.android.app.spon.widget.large_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.tordevo.android.app.spon.application.MainApplication;

import app.widget.WidgetHelper;

import kotlin.jvm.internal.Intrinsics;

import app.session.PushPreferences;

/**
 * This broadcast receiver is being used to trigger widget reloads when the dark mode setting
 * of the app is set to "dark_mode_system" instead of being determined by the app's settings.
 */

public final class DarkModeReceiver extends BroadcastReceiver {

    private void reloadWidgets() {

        // Without placed large widgets, no job is queued.
        if (WidgetHelper.hasLargeWidgets(MainApplication.Companion.getInstance())) {
            LargeWidgetProvider.CONTROLLER.reloadAndUpdateWidgets(MainApplication.Companion.getInstance());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The provider registers this for power-save mode changes. They only cause a reload when
        // the app follows the system dark mode setting.
        if (Intrinsics.areEqual(PushPreferences.getDarkModeSetting(), "dark_mode_system")) {
            reloadWidgets();
        }
    }
}
