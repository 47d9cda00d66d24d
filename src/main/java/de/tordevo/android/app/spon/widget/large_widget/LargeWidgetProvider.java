/*
 * Receives the app-widget broadcasts for the large widget and forwards work to
 * LargeWidgetJobIntentService through its singleton CONTROLLER, which wraps action strings in
 * explicit intents. onEnabled, onUpdate and reloadAndUpdate all enqueue a forced load. In debug
 * builds, each received broadcast also re-registers a static DarkModeReceiver for power-save
 * changes, and tear-down unregisters it.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.widget.BaseWidgetProvider;
import app.widget.WidgetHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util2.AppInfo;
import app.util2.StringUtils;

/**
* Implementation of App Widget functionality.
*/

public final class LargeWidgetProvider extends BaseWidgetProvider {

    public final static Controller CONTROLLER = new Controller(null);

    /**
     * A static field shared by all provider instances and the Controller; at most one receiver is
     * held at a time.
     */
    private static DarkModeReceiver receiver;

    public static final DarkModeReceiver getReceiver() {
        return LargeWidgetProvider.receiver;
    }

    public static final void setReceiver(DarkModeReceiver darkModeReceiver) {
        LargeWidgetProvider.receiver = darkModeReceiver;
    }

    public static final void reloadAndUpdate(Context context) {
        LargeWidgetProvider.CONTROLLER.reloadAndUpdateWidgets(context);
    }

    protected void tearDown(Context context) {

        Log.d("LargeWidgetProvider", "tearDown: stopping.");

        Controller controller = CONTROLLER;
        Intrinsics.checkNotNull(context);

        // The tear-down action is sent through the job queue, like every other action, rather than
        // run inline.
        Controller.dispatchAction(controller, context, "ACTION_TEAR_DOWN");

        if (AppInfo.INSTANCE.isDebugBuild()) {
            Controller.stopListening(controller, context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("LargeWidgetProvider", "onDisabled");
        // onDisabled tears down only when no large widgets remain placed.
        if (!WidgetHelper.hasLargeWidgets(context)) {
            tearDown(context);
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("LargeWidgetProvider", "onEnabled");
        CONTROLLER.reloadAndUpdateWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();

        Log.d("LargeWidgetProvider", "onReceive: action: " + action);

        LargeWidgetProvider.Controller controller = LargeWidgetProvider.CONTROLLER;
        Intrinsics.checkNotNull(context);

        // Every incoming action is first enqueued, including the standard widget broadcasts. The
        // service ignores those. For example, APPWIDGET_UPDATE is enqueued and dropped, then
        // super.onReceive routes it to onUpdate, which enqueues ACTION_LOAD_DATA_FORCE.
        LargeWidgetProvider.Controller.dispatchAction(controller, context, action);

        if (AppInfo.INSTANCE.isDebugBuild()) {
            // In debug builds, every broadcast replaces the registered receiver with a fresh one.
            LargeWidgetProvider.Controller.startListening(controller, context);
        }

        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        Log.d("LargeWidgetProvider", "onUpdate: update for " + appWidgetIds.length + " widget(s).");
        // The id array is only logged. All large widgets are reloaded together, whichever ids were
        // passed.
        CONTROLLER.reloadAndUpdateWidgets(context);
    }

    // -----------------------------------------------------
    //  - Inner Class - Controller
    // -----------------------------------------------------

    public final static class Controller {

        private Controller() {
        }

        private final void startJobService(Context context, String action) {

            // A null or empty action enqueues nothing.
            if (!StringUtils.isNullOrEmpty(action)) {
                // The component makes the intent explicit, targeting the job service in this
                // package.
                ComponentName work = new ComponentName(context.getPackageName(), LargeWidgetJobIntentService.class.getName());
                Intent intent = new Intent();
                intent.setAction(action);
                LargeWidgetJobIntentService.Enqueuer enqueuer = LargeWidgetJobIntentService.ENQUEUER;
                Intent cn = intent.setComponent(work);
                Intrinsics.checkNotNullExpressionValue(cn, "setComponent(...)");
                enqueuer.enqueueWork(context, cn);
            }
        }

        /**
         * Synchronized on the single Controller instance, so register and unregister cannot
         * interleave on the shared static field. Any previous receiver is unregistered first,
         * which avoids leaving two registered. Registration goes through the application context
         * so it outlives the broadcast's context.
         */
        private final synchronized void registerPowerSaveReceiver(Context context) {

            if (receiver != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
            receiver = new DarkModeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            context.getApplicationContext().registerReceiver(receiver, filter);
        }

        private final synchronized void unregisterPowerSaveReceiver(Context context) {

            if (receiver != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
                // The field is cleared so that a later call neither unregisters the same receiver
                // twice nor does anything when none is set.
                receiver = null;
            }
        }

        public final void reloadAndUpdateWidgets(Context context) {

            Log.d("LargeWidgetProvider", "immediatelyReloadAndUpdateWidgets");
            Intrinsics.checkNotNull(context);

            this.startJobService(context, "ACTION_LOAD_DATA_FORCE");
        }

        /**
         * Releases the large widgets' controller and stops listening, as the provider's own
         * tearDown does.
         */
        public final void tearDown(Context context) {
            dispatchAction(this, context, "ACTION_TEAR_DOWN");
            if (AppInfo.INSTANCE.isDebugBuild()) {
                stopListening(this, context);
            }
        }

        public static final void stopListening(Controller controller, Context context) {
            controller.unregisterPowerSaveReceiver(context);
        }

        public static final void startListening(Controller controller, Context context) {
            controller.registerPowerSaveReceiver(context);
        }

        public static final void dispatchAction(Controller controller, Context context, String action) {
            controller.startJobService(context, action);
        }

        public /* synthetic */ Controller(DefaultConstructorMarker defconstructormarker) {
            this();
        }
    }
}
