/*
 * Keeps a reference to the activity that is currently in the foreground, driven by the Android
 * activity lifecycle callbacks once this observer is registered with the Application. A resume
 * stores the activity. A pause or destroy clears it only when that same activity is the one
 * stored, so a late pause from an older screen cannot erase a newer one. The remaining callbacks
 * only assert that their arguments are non-null.
 */
package app.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LifecycleObserver implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds no state; the nested class declares nothing but its constructors.
     */
    public static final Companion Companion = new Companion(null);
    private static final String LOG_TAG = "LifecycleObserver";
    /**
     * Written on every resume and read through getCurrentActivity. It is null before the first
     * resume and after the tracked activity pauses or is destroyed.
     */
    private Activity lastActivity;

    /**
     * Null input is ignored. Otherwise the field is reset only when Intrinsics.areEqual holds for the given
     * activity and the tracked one.
     */
    private final void clearCurrentActivity(Activity activity) {
        // Example: A resumes, then B resumes, so the field holds B. When A then pauses, A does not
        // equal B, so B stays tracked.
        if (activity != null && Intrinsics.areEqual(activity, this.lastActivity)) {
            this.lastActivity = null;
        }
    }

    /**
     * Can return null, for instance in the gap between one activity's pause and the next
     * activity's resume.
     */
    public final Activity getCurrentActivity() {
        return this.lastActivity;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Log.d(LOG_TAG, "onActivityDestroyed: " + activity);
        clearCurrentActivity(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Log.d(LOG_TAG, "onActivityPaused: " + activity);
        clearCurrentActivity(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Log.d(LOG_TAG, "onActivityResumed: " + activity);
        // Overwrites without any check, so the most recently resumed activity wins.
        this.lastActivity = activity;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bundle, "outState");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
