/*
 * Turns app widget lifecycle callbacks into action strings that WidgetController enqueues on
 * SmallWidgetJobIntentService, which does the actual work. On legacy platforms it also keeps one
 * DarkModeReceiver registered on the application context, stored in a static field. That receiver
 * is re-registered on every broadcast this provider gets and unregistered at teardown. The action
 * of every received broadcast is forwarded to the service before the base class handles it.
 */
package de.tordevo.android.app.spon.widget.small_widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.session.PushPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util2.AppInfo;
import app.util2.StringUtils;

import app.widget.BaseWidgetProvider;
import app.widget.WidgetHelper;

public final class SmallWidgetProvider extends BaseWidgetProvider {
    /**
     * The one dynamically registered receiver, or null. attachReceiver and detachReceiver are
     * synchronized on the shared WidgetController, so register and unregister calls do not
     * interleave.
     */
    private static DarkModeReceiver controller;


    protected void tearDown(Context context) {
        // The teardown action is queued before the legacy-platform receiver is dropped.
        Intrinsics.checkNotNull(context);
        WidgetController.dispatchAction(companion2, context, "ACTION_TEAR_DOWN");
        if (AppInfo.INSTANCE.isLegacyPlatform()) {
            WidgetController.unregisterReceiver2(companion2, context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("SmallWidgetProvider", "onDisabled");
        super.onDisabled(context);
        // Tears down only when WidgetHelper reports that no small widgets are left.
        if (!WidgetHelper.hasSmallWidgets(context)) {
            tearDown(context);
        }
    }

@Override
public void onEnabled(Context context) {
    Log.d("SmallWidgetProvider", "onEnabled");
    super.onEnabled(context);
    Intrinsics.checkNotNull(context);
    companion2.updateWidgets(context);
}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; startService ignores null or empty actions. Any other action is
        // enqueued even if the service matches no branch for it.
        String action = intent.getAction();
        Intrinsics.checkNotNull(context);
        WidgetController.dispatchAction(companion2, context, action);
        if (AppInfo.INSTANCE.isLegacyPlatform()) {
            // Runs on every broadcast. attachReceiver unregisters the previous receiver first, so
            // at most one stays registered.
            WidgetController.registerReceiver2(companion2, context);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("SmallWidgetProvider", "onUpdate: update for " + appWidgetIds.length + " widget(s).");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The interval is stored as a string, and "-1" is both the default when unset and the
        // marker for no configuration. A non-numeric value makes parseInt throw
        // NumberFormatException.
        String configStringPreference = PushPreferences.getWidgetConfigStringWithDefault("widget_config_update_interval", "-1");
        if (Integer.parseInt(configStringPreference) == -1) {
            Log.d("SmallWidgetProvider", "onUpdate: no configuration - skipping update.");
        } else {
            Log.d("SmallWidgetProvider", "onUpdate: loading widget data.");
            Intrinsics.checkNotNull(context);
            // Queues ACTION_RESET_WIDGETS, which the service maps to resetTimer on its controller.
            companion2.resetWidgets(context);
        }
    }
    public static final class WidgetController {
        private WidgetController() {
        }

        public WidgetController(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final synchronized void attachReceiver(Context context) {
            if (controller != null) {
                // Unregistering the old instance before replacing it keeps a single registration.
                // The filter listens only for power save mode changes.
                context.getApplicationContext().unregisterReceiver(controller);
            }
            controller = new DarkModeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            context.getApplicationContext().registerReceiver(controller, intentFilter);
        }

        private final void startService(Context context, String str) {
            if (!StringUtils.isNullOrEmpty(str)) {
                // The explicit component targets the service in this package. The action string is
                // what the service's handleAction matches.
                ComponentName componentName = new ComponentName(context.getPackageName(), SmallWidgetJobIntentService.class.getName());
                Intent intent = new Intent();
                intent.setAction(str);
                Intent component = intent.setComponent(componentName);
                Intrinsics.checkNotNullExpressionValue(component, "setComponent(...)");
                SmallWidgetJobIntentService.companion.enqueueWork(context, component);
            }
        }

        private final synchronized void detachReceiver(Context context) {
            if (controller != null) {
                context.getApplicationContext().unregisterReceiver(controller);
                controller = null;
            }
        }

        public final void resetWidgets(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Log.d("SmallWidgetProvider", "resetWidgets");
            startService(context, "ACTION_RESET_WIDGETS");
        }

        public final void updateWidgets(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Log.d("SmallWidgetProvider", "update");
            startService(context, "ACTION_UPDATE_WIDGETS");
        }

        /**
         * Static bridges that take the instance explicitly, so code outside the class can reach
         * the private methods.
         */
        public static final void registerReceiver2(WidgetController widgetController, Context context) {
            widgetController.attachReceiver(context);
        }

        public static final void dispatchAction(WidgetController widgetController, Context context, String intent) {
            widgetController.startService(context, intent);
        }

        public static final void unregisterReceiver2(WidgetController widgetController, Context context) {
            widgetController.detachReceiver(context);
        }
    }

    public static final DarkModeReceiver getController() {
        return controller;
    }

    public static final void setController(DarkModeReceiver darkModeReceiver) {
        controller = darkModeReceiver;
    }

    public static final void resetWidgets(Context context) {
        companion2.resetWidgets(context);
    }

    public static final void updateWidgets(Context context) {
        companion2.updateWidgets(context);
    }

    /**
     * Shared WidgetController used by the lifecycle callbacks and the static entry points.
     */
    public static final WidgetController companion2 = new WidgetController((DefaultConstructorMarker) null);
}
