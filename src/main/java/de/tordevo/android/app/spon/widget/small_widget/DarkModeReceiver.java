/*
 * Refreshes the small widgets when a broadcast arrives while the dark mode setting follows the
 * system. The update is queued through the provider's static WidgetController.
 */
package de.tordevo.android.app.spon.widget.small_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.tordevo.android.app.spon.application.MainApplication;

import app.session.PushPreferences;

import kotlin.jvm.internal.Intrinsics;

import app.widget.WidgetHelper;

public final class DarkModeReceiver extends BroadcastReceiver{

  private final void refreshWidgets() {
    // Uses the application instance rather than the receiver's context. Nothing is queued unless
    // WidgetHelper reports at least one small widget.
    if (WidgetHelper.hasSmallWidgets(MainApplication.Companion.getInstance())) {
      SmallWidgetProvider.companion2.updateWidgets(MainApplication.Companion.getInstance());
    }
  }

  // Widgets only need a refresh when they follow the system dark mode setting.
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intrinsics.areEqual(PushPreferences.getDarkModeSetting(), "dark_mode_system")) {
      refreshWidgets();
    }
  }
}
