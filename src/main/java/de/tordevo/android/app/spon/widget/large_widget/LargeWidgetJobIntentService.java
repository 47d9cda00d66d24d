/*
 * Runs large-widget actions on a background queue. Each action arrives as the action string of an
 * intent and is mapped to a call on the shared LargeWidgetController. Callers enqueue work through
 * the ENQUEUER singleton, which posts every job under one fixed job id.
 */
package de.tordevo.android.app.spon.widget.large_widget;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util2.StringUtils;

import app.widget2.LargeWidgetController;

/**
 * Background tasks of the large widget are being run here.
 */

public final class LargeWidgetJobIntentService extends JobIntentService {

    public static final Enqueuer ENQUEUER = new Enqueuer(null);

    public final static class Enqueuer {

        private Enqueuer() {
        }

        public final void enqueueWork(Context context, Intent work) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(work, "work");
            // Every enqueue for this service uses the same job id, which JobIntentService requires
            // to stay constant for a given service class.
            JobIntentService.enqueueWork(context, LargeWidgetJobIntentService.class, 735642252, work);
        }

        public /* synthetic */ Enqueuer(DefaultConstructorMarker defconstructormarker) {
            this();
        }
    }

    private void handleAction(String action) {

        // Null, empty and unrecognised actions are dropped without doing anything.
        if (!StringUtils.isNullOrEmpty(action)) {

            Log.d("LargeWidgetJobIntentSrv", "handleAction: " + action);

            if (Intrinsics.areEqual("ACTION_LOAD_DATA", action)) {
                LargeWidgetController.getInstance(getApplicationContext()).refresh();
            } else if (Intrinsics.areEqual("ACTION_LOAD_DATA_FORCE", action)) {
                // ACTION_LOAD_DATA_FORCE calls update(true) rather than refresh(), and it is the
                // action the provider enqueues for reloads.
                LargeWidgetController.getInstance(getApplicationContext()).update(true);
            } else if (Intrinsics.areEqual("ACTION_RESET_WIDGETS", action)) {
                LargeWidgetController.getInstance(getApplicationContext()).reset();
            } else if (Intrinsics.areEqual("ACTION_START_TIMER", action)) {
                LargeWidgetController.getInstance(getApplicationContext()).startTimer();
            } else if (Intrinsics.areEqual("ACTION_STOP_TIMER", action)) {
                LargeWidgetController.getInstance(getApplicationContext()).stopTimer();
            } else if (Intrinsics.areEqual("ACTION_TEAR_DOWN", action)) {
                // Tear-down calls the static release() instead of fetching an instance first.
                LargeWidgetController.release();
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        handleAction(intent.getAction());
    }
}
